/*
 * A change-scope callback that sets the given breakpoint entity's registered flag to false, inside
 * a shared block.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.shared

internal class BreakpointRegistration(private val breakpointEntity: DebugBreakpointEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared {
      breakpointEntity.registered = false
    }
  }
}
