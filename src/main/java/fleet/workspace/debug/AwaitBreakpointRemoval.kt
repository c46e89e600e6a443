/*
 * Asks the debug backend to drop one breakpoint, identified by entity UID and breakpoint id, then
 * traces the removal.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.protocol.debug.DebugBreakpointId
import fleet.util.UID

suspend fun awaitBreakpointRemoval(
  service: DebugBackendService,
  breakpointId: DebugBreakpointId,
  breakpointEntityUid: UID,
) {
  service.removeBreakpoint(breakpointEntityUid, breakpointId)
  logger.trace {
    "Breakpoint entity ${breakpointEntityUid} with ${breakpointId}: removed from backend"
  }
}
