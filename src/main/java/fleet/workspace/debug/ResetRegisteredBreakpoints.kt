package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.shared

/**
 * Marks all breakpoints as not registered on the backend.
 */
internal object ResetRegisteredBreakpoints : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Clearing the flag makes every breakpoint match NotRegisteredBreakpoint again.
    change.shared {
      for (breakpoint in DebugBreakpointEntity.all()) {
        breakpoint.registered = false
      }
    }
  }
}
