/*
 * Records fetched frames on a stack in one change: each DebugStackFrame becomes an entity numbered
 * by its list position.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.protocol.debug.DebugStackFrame

internal class StackFramesChange(
  private val debugStackFrames: List<DebugStackFrame>,
  private val stack: DebugStackEntity
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    debugStackFrames.forEachIndexed { idx, debugStackFrame ->
      scope.DebugStackFrameEntity(idx, debugStackFrame, stack)
    }
    // Set after the loop even for an empty list, so a stack with no frames still leaves Fetching.
    stack.childrenSyncState = ChildrenSyncState.Fetched
  }
}
