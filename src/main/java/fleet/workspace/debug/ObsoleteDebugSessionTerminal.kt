/*
 * Reports whether a debug session's parent status is terminal, reading it again on each call.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity

internal class ObsoleteDebugSessionTerminal(private val debugSessionEntity: DebugSessionEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return debugSessionEntity.parent.status.terminal
  }
}
