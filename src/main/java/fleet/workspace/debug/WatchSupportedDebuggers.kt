/*
 * Copies the backend's supported-debugger list into the service's field inside durable;
 * collectLatest cancels an unfinished write when a newer list arrives.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.kernel.change
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.collectLatest

suspend fun watchSupportedDebuggers(debuggerService: DebugBackendService) {
  durable {
    debuggerService.getSupportedDebuggers().collectLatest { supportedDebuggers ->
      change {
        debuggerService.supportedDebuggers = supportedDebuggers
      }
    }
  }
}
