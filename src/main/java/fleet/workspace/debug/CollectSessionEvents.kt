/*
 * Collects a stream of debug session states, suspending until the flow completes, and hands each
 * state to a SessionEventCollector bound to the given backend service and session entity.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionState
import kotlinx.coroutines.flow.Flow

internal suspend fun collectSessionEvents(
  eventsFlow: Flow<DebugSessionState>,
  debuggerService: DebugBackendService,
  debugSessionEntity: DebugSessionEntity,
) {
  eventsFlow.collect(SessionEventCollector(debuggerService, debugSessionEntity))
}
