/*
 * Applied to a change scope, rewrites an anchored line breakpoint so it points at a new line and
 * keeps its other fields.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.wrap
import fleet.kernel.shared
import fleet.protocol.debug.LineBreakpoint

private class BreakpointLineUpdate(
  private val anchor: DebugBreakpointAnchorEntity,
  private val line: Int,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      // The cast throws if the anchored breakpoint is not a LineBreakpoint, so callers must pass
      // only line breakpoint anchors.
      val breakpoint = anchor.debugBreakpointEntity.debugBreakpoint.unwrap() as LineBreakpoint
      val withNewLine = breakpoint.copy(line = line)
      anchor.debugBreakpointEntity.debugBreakpoint = wrap(withNewLine)
    }
  }
}
