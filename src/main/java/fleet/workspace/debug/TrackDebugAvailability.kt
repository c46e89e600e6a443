/*
 * Keeps a project root's debug availability in step with the debug backend and smart mode. A
 * reactive query pairs the backend-derived availability with the smart-mode state, and for each
 * pair it yields, a change transaction writes it to the capabilities entity.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query

suspend fun trackDebugAvailability(
  debuggerService: DebugBackendService,
  projectRoot: SharedProjectRootEntity,
  capabilities: SharedProjectRootDebugCapabilities,
) {
  query {
    backendStatusToDebugAvailability(debuggerService, projectRoot) to smartModeState()
  }.launchOnEach { (debugAvailability, smartModeState) ->
    change {
      // Backend availability is only passed through while smart mode is RUNNING; any other state
      // is replaced by NotReady.
      capabilities.debugAvailability = if (smartModeState == SmartModeState.RUNNING)
        debugAvailability
      else
        DebugAvailability.NotReady("Smart mode is not running")
    }
  }
}
