/*
 * Sends a breakpoint update to the backend service after a trace log; the enabled flag is only
 * logged, the backend receives just the breakpoint.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.protocol.debug.FleetBreakpoint

private suspend fun updateBackendBreakpoint(service: DebugBackendService, pair: Pair<FleetBreakpoint, Boolean>) {
  val (breakpoint, enabled) = pair
  logger.trace { "Breakpoint ${breakpoint.id} update on backend started: enabled=$enabled" }
  service.updateBreakpoint(breakpoint)
}
