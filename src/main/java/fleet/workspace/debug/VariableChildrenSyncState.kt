/*
 * Exposes a variable's current childrenSyncState as a no-argument function that reads the entity
 * again on every call.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugVariableEntity

internal class VariableChildrenSyncState(
  private val debugVariableEntity: DebugVariableEntity
) : () -> ChildrenSyncState {
  override fun invoke(): ChildrenSyncState = debugVariableEntity.childrenSyncState
}
