/*
 * Turns a breakpoint entity into its unwrapped breakpoint paired with that breakpoint's own
 * enabled flag, or into null when unwrapping yields nothing.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.protocol.debug.FleetBreakpoint

private object BreakpointEnabledPair : (DebugBreakpointEntity) -> Pair<FleetBreakpoint, Boolean>? {
  override fun invoke(it: DebugBreakpointEntity): Pair<FleetBreakpoint, Boolean>? {
    return it.debugBreakpoint.unwrap()?.let { breakpoint -> Pair(breakpoint, breakpoint.enabled) }
  }
}
