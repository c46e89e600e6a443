/*
 * A predicate that gives true only for anchors whose wrapped breakpoint unwraps to a
 * LineBreakpoint.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.protocol.debug.LineBreakpoint

private object LineBreakpointFilter : (DebugBreakpointAnchorEntity) -> Boolean {
  override fun invoke(anchor: DebugBreakpointAnchorEntity): Boolean = anchor.debugBreakpointEntity.debugBreakpoint.unwrap() is LineBreakpoint
}
