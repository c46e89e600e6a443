/*
 * A flow that passes on only the Fetching states of its upstream and drops every other state.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FetchingChildrenFlow(private val upstream: Flow<ChildrenSyncState>) : Flow<ChildrenSyncState> {
  override suspend fun collect(collector: FlowCollector<ChildrenSyncState>) {
    upstream.collect { childrenSyncState ->
      if (childrenSyncState == ChildrenSyncState.Fetching) {
        collector.emit(childrenSyncState)
      }
    }
  }
}
