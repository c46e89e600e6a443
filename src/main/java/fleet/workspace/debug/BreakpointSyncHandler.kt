/*
 * Registers one breakpoint entity and its protocol payload with the debug backend, and hooks the
 * entity's disposal so the backend also gets a removal. The durable uid and local id are captured
 * up front and reused by the later removal call.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.getRequired

import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.Durable
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.protocol.debug.FleetBreakpoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BreakpointSyncHandler(private val pluginScope: PluginScope, private val debugApi: DebugBackendService) :
  suspend (CoroutineScope, Pair<DebugBreakpointEntity, FleetBreakpoint>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, pair: Pair<DebugBreakpointEntity, FleetBreakpoint>) {
    val (breakpointEntity, breakpoint) = pair
    val localId = breakpointEntity.breakpointId
    val uid = breakpointEntity.getRequired(Durable.Id)
    logger.trace { "Breakpoint entity $uid with $localId: sync-to-backend started" }

    // The hook is installed before registration, so a breakpoint disposed while registration is
    // still in progress still leads to a removal request on pluginScope.
    breakpointEntity.onDispose(pluginScope) {
      logger.trace { "Breakpoint entity $uid with $localId: removed" }
      pluginScope.launch {
        // A null local id skips the removal: the elvis return ends the launched coroutine without
        // calling the backend.
        debugApi.removeBreakpoint(uid, localId ?: return@launch)
      }
    }

    // A mismatch is only logged; registration still proceeds with the entity and payload as given.
    if (breakpoint.id != breakpointEntity.breakpointId) {
      logger.error { "Breakpoint id from breakpoint data ${breakpoint.id} doesn't match with the id from entity ${breakpointEntity.breakpointId}" }
    }
    debugApi.registerBreakpoint(breakpointEntity, breakpoint, pluginScope)
  }
}
