/*
 * Attaches fetched children to a variable in one change: each DebugVariable becomes an entity that
 * shares the parent's frame and gets no index.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugVariableEntity
import fleet.protocol.debug.DebugVariable

internal class VariableChildrenChange(
  private val variables: List<DebugVariable>,
  private val debugVariableEntity: DebugVariableEntity
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    variables.forEach { variable ->
      scope.DebugVariableEntity(debugVariableEntity.frame, variable, debugVariableEntity)
    }
    // Marks the parent Fetched after all children exist, including when there are none.
    debugVariableEntity.childrenSyncState = ChildrenSyncState.Fetched
  }
}
