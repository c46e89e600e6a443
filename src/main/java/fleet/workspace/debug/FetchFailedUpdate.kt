/*
 * Change-scope action that sets a debug session's children sync state to FetchFailed, carrying the
 * session start error.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugSessionEntity

private class FetchFailedUpdate(
  private val debugSessionEntity: DebugSessionEntity,
  private val startSessionError: String?,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // A null error is passed on as an empty string.
    debugSessionEntity.childrenSyncState = ChildrenSyncState.FetchFailed(startSessionError.orEmpty())
  }
}
