/*
 * Removes a fetch action inside a shared change by deleting the action entity, then clearing the
 * variable's action reference so it no longer points at it.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.kernel.SharedChangeScope

internal class ClearFetchActionScope(
  private val debugVariableEntityAction: DebugVariableEntityAction,
  private val fetchActionVariable: DebugVariableEntity
) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.delete(debugVariableEntityAction)
    fetchActionVariable.action = null
  }
}
