/*
 * Runs a BreakpointRegistration for the given entity inside a single kernel change transaction.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.change

suspend fun applyBreakpointRegistration(breakpointEntity: DebugBreakpointEntity) {
  change {
    BreakpointRegistration(breakpointEntity)(this)
  }
}
