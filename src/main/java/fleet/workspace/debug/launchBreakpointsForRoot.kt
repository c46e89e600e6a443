/*
 * Starts breakpoint syncing for one project root through its debug backend. Unless dumb-aware
 * debugging is on for the root, it first suspends until RootTerminalCondition holds. It then reads
 * the root's status. Ignored or failed roots are skipped with only a trace log. For any other
 * root, a BreakpointSyncHandler is launched for each breakpoint that passes
 * NotRegisteredBreakpoint and maps through BreakpointWithPayload.
 */
package fleet.workspace.debug

import fleet.api.ProjectRootStatus
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.isDumbAwareDebugEnabled
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.status
import fleet.common.topology.ServiceEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.waitFor
import kotlinx.coroutines.CoroutineScope

@Suppress("SuspendFunctionOnCoroutineScope")
suspend fun CoroutineScope.launchBreakpointsForRoot(
  projectRoot: SharedProjectRootEntity,
  service: ServiceEntity,
  pluginScope: PluginScope,
) {
  // The cast throws ClassCastException if the service is not a DebugBackendService.
  val debugApi = service as DebugBackendService

  if (!isDumbAwareDebugEnabled(projectRoot)) {
    waitFor(RootTerminalCondition(debugApi, projectRoot))
  }

  val rootStatus = debugApi.status(projectRoot)
  when (rootStatus) {
    ProjectRootStatus.Ignored, is ProjectRootStatus.Failed -> {
      // The guard skips building the message when trace logging is off.
      if (logger.isTraceEnabled) {
        logger.trace("Skip adding breakpoints for root ${projectRoot.id} with status ${rootStatus}")
      }
    }
    else -> {
      val query = DebugBreakpointEntity.each()
        .filter(NotRegisteredBreakpoint)
        .mapNotNull(BreakpointWithPayload)

      query.launchOnEach(BreakpointSyncHandler(pluginScope, debugApi))
    }
  }
}
