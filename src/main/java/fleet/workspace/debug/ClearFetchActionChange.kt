/*
 * Wraps fetch-action cleanup as a plain change function: invoking it with a ChangeScope passes a
 * ClearFetchActionScope, built from the same two entities, to scope.shared.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.kernel.shared

internal class ClearFetchActionChange(
  private val debugVariableEntityAction: DebugVariableEntityAction,
  private val fetchActionVariable: DebugVariableEntity
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(ClearFetchActionScope(debugVariableEntityAction, fetchActionVariable))
  }
}
