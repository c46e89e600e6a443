/*
 * A change-scope callback that creates one variable entity under the given stack frame for each
 * listed variable, then marks the frame's children as fetched.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugVariableEntity
import fleet.protocol.debug.DebugVariable

internal class StackFrameVariablesChange(private val variables: List<DebugVariable>, private val stackFrame: DebugStackFrameEntity): (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    variables.forEach { change.DebugVariableEntity(stackFrame, it) }
    // An empty list still marks the frame Fetched.
    stackFrame.childrenSyncState = ChildrenSyncState.Fetched
  }
}
