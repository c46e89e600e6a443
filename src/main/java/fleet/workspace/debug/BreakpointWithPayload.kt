/*
 * Pairs a breakpoint entity with its unwrapped protocol breakpoint; when unwrapping yields null,
 * the result is null and that entity produces no pair.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.protocol.debug.FleetBreakpoint

internal object BreakpointWithPayload : (DebugBreakpointEntity) -> Pair<DebugBreakpointEntity, FleetBreakpoint>? {
  override fun invoke(breakpointEntity: DebugBreakpointEntity): Pair<DebugBreakpointEntity, FleetBreakpoint>? {
    return breakpointEntity.debugBreakpoint.unwrap()?.let { breakpointEntity to it }
  }
}
