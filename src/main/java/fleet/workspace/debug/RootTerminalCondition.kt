/*
 * Reports whether the debug backend's status for the captured root is terminal; a null status
 * counts as not terminal, so the check returns false.
 */
package fleet.workspace.debug

import fleet.api.isTerminal
import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.status

internal class RootTerminalCondition(
  private val debugApi: DebugBackendService,
  private val root: SharedProjectRootEntity,
) : () -> Boolean {
  override fun invoke(): Boolean {
    val projectRootStatus = debugApi.status(root)
    return projectRootStatus != null && projectRootStatus.isTerminal()
  }
}
