/*
 * Change-scope action that sets the given session entity's children sync state to Fetched; the
 * change scope argument itself is not read.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugSessionEntity

internal class MarkChildrenFetched(private val debugSessionEntity: DebugSessionEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    debugSessionEntity.childrenSyncState = ChildrenSyncState.Fetched
  }
}
