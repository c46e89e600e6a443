/*
 * Flow collector that passes every emitted session state to consumeSessionEvent along with the
 * backend service and session entity it was built with.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionState
import kotlinx.coroutines.flow.FlowCollector

internal class SessionEventCollector(private val debuggerService: DebugBackendService, private val debugSessionEntity: DebugSessionEntity) :
  FlowCollector<DebugSessionState> {
  override suspend fun emit(event: DebugSessionState) {
    // Awaiting the suspend call before returning means the next state is not consumed until this
    // one finishes.
    consumeSessionEvent(event, debuggerService, debugSessionEntity)
  }
}
