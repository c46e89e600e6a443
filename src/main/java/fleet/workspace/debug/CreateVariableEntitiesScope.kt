/*
 * Turns fetched variables into child entities of a parent inside a shared change, then removes the
 * fetch placeholder.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugVariableEntity
import fleet.kernel.SharedChangeScope
import fleet.protocol.debug.DebugVariable

internal class CreateVariableEntitiesScope(
  private val variables: List<DebugVariable>,
  private val fetchActionVariable: DebugVariableEntity,
  private val parentVariable: DebugVariableEntity
) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    // Each entity gets the variable's own idx, the parent's frame and the parent as owner; the
    // placeholder is deleted only after every child has been created.
    variables.forEach { variable ->
      scope.DebugVariableEntity(variable.idx, parentVariable.frame, variable, parentVariable)
    }
    // the placeholder entity that triggered the fetch is no longer needed
    scope.delete(fetchActionVariable)
  }
}
