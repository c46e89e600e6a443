/*
 * A predicate that reports whether the given stack frame is currently fetching its children.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugStackFrameEntity

internal class StackFrameFetchingCheck(private val stackFrame: DebugStackFrameEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return stackFrame.childrenSyncState == ChildrenSyncState.Fetching
  }
}
