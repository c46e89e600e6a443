/*
 * Subscribes to variable updates for a suspension and stores each update as a new entity linked to
 * that suspension.
 */
package fleet.workspace.debug

import fleet.api.RpcResult
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.kernel.change
import fleet.kernel.withEntities

internal suspend fun subscribeVariableUpdates(suspension: DebugSuspensionEntity) = withEntities(suspension) {
  val result = suspension.backend.subscribeForVariablesUpdates(suspension.session.debugSessionId, suspension.suspensionId)
  // On any non-success result the function returns without collecting anything.
  if (result is RpcResult.Success) {
    val flow = result.value.toFlow()
    // Suspends until the stream ends, and each update is written in its own change.
    flow.collect { variablesUpdate ->
      change {
        DebugVariableUpdateEntity(variablesUpdate, suspension)
      }
    }
  }
}
