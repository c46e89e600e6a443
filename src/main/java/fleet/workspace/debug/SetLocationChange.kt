/*
 * A callable change that sets a variable action's location inside the shared scope; the reference
 * is read when the change runs, not when it is built.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.Location
import fleet.common.debug.DebugVariableEntityAction
import fleet.kernel.shared
import kotlin.jvm.internal.Ref

class SetLocationChange(
  private val debugVariableEntityAction: DebugVariableEntityAction,
  private val location: Ref.ObjectRef<Location?>,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      debugVariableEntityAction.location = location.element
    }
  }
}
