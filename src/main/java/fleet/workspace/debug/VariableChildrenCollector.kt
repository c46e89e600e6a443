/*
 * Loads a variable's children from the backend each time the sync-state flow emits, ignoring the
 * emitted value. The session and suspension ids come from the suspension reached through the
 * variable's frame and stack. The result reaches VariableChildrenChange only through unwrap's
 * block.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugVariableEntity
import fleet.kernel.change
import fleet.protocol.debug.DebugBackendApi
import kotlinx.coroutines.flow.FlowCollector

internal class VariableChildrenCollector(
  private val debugVariableEntity: DebugVariableEntity
) : FlowCollector<ChildrenSyncState> {
  // Loads the children of the variable from the backend whenever a sync state is emitted.
  override suspend fun emit(state: ChildrenSyncState) {
    val suspension = debugVariableEntity.frame.stack.suspension
    // The suspension's backend must be a DebugBackendApi, because any other type makes this cast
    // throw.
    val api = suspension.backend as DebugBackendApi
    val result = api.listVariableChildren(
      suspension.session.debugSessionId,
      suspension.suspensionId,
      debugVariableEntity.debugVariableId
    )
    result.unwrap(debugVariableEntity) { variables ->
      change(VariableChildrenChange(variables, debugVariableEntity))
    }
  }
}
