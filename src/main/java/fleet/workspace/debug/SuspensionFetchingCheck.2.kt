package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugSuspensionEntity

internal class SuspensionFetchingCheck(private val suspension: DebugSuspensionEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    // Reads the state on every call; true only while Fetching.
    return suspension.childrenSyncState == ChildrenSyncState.Fetching
  }
}
