/*
 * Wraps a bound debug watch entity as a no-argument function that reads its children sync state
 * fresh on every call.
 */
package fleet.workspace.debug

import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState

private class BoundDebugWatchChildrenSyncState(private val boundDebugWatchEntity: BoundDebugWatchEntity) : () -> ChildrenSyncState {
  override fun invoke(): ChildrenSyncState {
    return boundDebugWatchEntity.childrenSyncState
  }
}
