/*
 * A predicate that accepts a breakpoint entity only while its registered flag is false.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity

internal object NotRegisteredBreakpoint : (DebugBreakpointEntity) -> Boolean {
  override fun invoke(breakpointEntity: DebugBreakpointEntity): Boolean {
    return !breakpointEntity.registered
  }
}
