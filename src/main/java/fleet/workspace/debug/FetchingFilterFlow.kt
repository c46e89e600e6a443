/*
 * Wraps an upstream state flow so that each collector receives only its Fetching values, by
 * routing collection through the filtering collector.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FetchingFilterFlow(
  private val upstream: Flow<ChildrenSyncState>,
) : Flow<ChildrenSyncState> {
  override suspend fun collect(collector: FlowCollector<ChildrenSyncState>) {
    upstream.collect(FetchingFilterCollector(collector))
  }
}
