/*
 * Predicate that reports whether a breakpoint entity is marked registered.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity

private object BreakpointRegistered : (DebugBreakpointEntity) -> Boolean {
  override fun invoke(it: DebugBreakpointEntity): Boolean = it.registered
}
