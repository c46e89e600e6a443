package fleet.workspace.debug

import com.jetbrains.rhizomedb.getRequired

import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.protocol.debug.FleetBreakpoint

suspend fun awaitBackendRegistration(
  service: DebugBackendService,
  breakpoint: FleetBreakpoint,
  breakpointEntity: DebugBreakpointEntity,
) {
  val isRegistered = service.addBreakpoint(breakpoint).getOrNull() != null
  // The entity is marked registered only when the backend reports success; a failed add leaves
  // the flag untouched.
  if (isRegistered) {
    logger.trace {
      "Breakpoint entity ${breakpointEntity.getRequired(Durable.Id)} with ${breakpoint.id}: registered on backend"
    }
    change {
      shared {
        breakpointEntity.registered = true
      }
    }
  }
}
