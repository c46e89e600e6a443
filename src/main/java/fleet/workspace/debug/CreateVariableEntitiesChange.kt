/*
 * Adapts CreateVariableEntitiesScope to a function that takes a ChangeScope: invoke passes the
 * variable list, the fetch-action placeholder and the parent, unchanged, to scope.shared.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugVariableEntity
import fleet.kernel.shared
import fleet.protocol.debug.DebugVariable

internal class CreateVariableEntitiesChange(
  private val variables: List<DebugVariable>,
  private val fetchActionVariable: DebugVariableEntity,
  private val parentVariable: DebugVariableEntity
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(CreateVariableEntitiesScope(variables, fetchActionVariable, parentVariable))
  }
}
