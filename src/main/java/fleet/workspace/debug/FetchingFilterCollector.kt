/*
 * Passes only the Fetching state to the wrapped collector and silently drops every other state,
 * such as Fetched or FetchFailed.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import kotlinx.coroutines.flow.FlowCollector

class FetchingFilterCollector(
  private val collector: FlowCollector<ChildrenSyncState>,
) : FlowCollector<ChildrenSyncState> {
  override suspend fun emit(value: ChildrenSyncState) {
    if (value == ChildrenSyncState.Fetching) {
      collector.emit(value)
    }
  }
}
