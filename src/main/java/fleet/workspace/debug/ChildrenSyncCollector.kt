/*
 * Re-evaluates a bound watch expression whenever a state arrives and stores the outcome in the
 * shared database. The frame and suspension come from the watch entity, and the backend result or
 * its error becomes a variable. A single change then replaces the watch's old variable and records
 * the sync state.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugVariableEntity
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.rpc.client.durable
import fleet.util.UID
import kotlinx.coroutines.flow.FlowCollector

class ChildrenSyncCollector(
  private val boundDebugWatchEntity: BoundDebugWatchEntity,
) : FlowCollector<ChildrenSyncState> {
  /**
   * The emitted value is never read, so every emission triggers a new evaluation.
   */
  override suspend fun emit(value: ChildrenSyncState) {
    val frame = boundDebugWatchEntity.frame
    val suspension = frame.stack.suspension
    durable {
      val (childrenSyncState, variable) = when (
        val result = suspension.backend.evaluate(
          suspension.session.debugSessionId,
          suspension.suspensionId,
          frame.debugStackFrameId,
          DebugEvaluateContext.Watch,
          boundDebugWatchEntity.debugWatchEntity.expressionId
        )) {
        is RpcResult.Success -> ChildrenSyncState.Fetched to result.value
        is RpcResult.Failure -> {
          // A failed evaluation is shown as a variable carrying the error message
          val id = DebugVariableId(UID.random())
          val failedVariable = DebugVariable(
            id,
            0,
            null,
            DebugVariablePresentation(
              boundDebugWatchEntity.debugWatchEntity.expression,
              requireNotNull(result.errorOrNull()).message,
              null,
              null,
              ": ",
              false
            )
          )
          // A null error message becomes an empty string in the state, while the placeholder
          // variable keeps it null.
          ChildrenSyncState.FetchFailed(requireNotNull(result.errorOrNull()).message ?: "") to failedVariable
        }
      }
      change {
        shared {
          boundDebugWatchEntity.variable?.let { delete(it) }
          boundDebugWatchEntity.variable = DebugVariableEntity(
            (lookup(DebugVariableEntity::frame, frame).maxOfOrNull { it.index } ?: 0) + 1,
            frame,
            variable
          )
          boundDebugWatchEntity.childrenSyncState = childrenSyncState
        }
      }
    }
  }
}
