/*
 * When applied to a change scope, marks a debug entity's children as failed to fetch, with the
 * given message.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugEntity

class UnwrapFailureUpdate(private val debugEntity: DebugEntity, private val message: String?) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // A null message is recorded as an empty string.
    debugEntity.childrenSyncState = ChildrenSyncState.FetchFailed(
      message ?: "")
  }
}
