package fleet.workspace.debug

import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities

/**
 * Waits for the project root status and for its service, then syncs every breakpoint
 * that's not registered yet to the backend.
 */
internal suspend fun breakpointsToBackendServiceSync(
  statusEntity: SharedProjectRootStatusEntity,
  pluginScope: PluginScope,
) {
  // The root status must hold first; only then is its service awaited, and the wait does not
  // return until the service is non-null.
  waitFor(RootReadyForRequests(statusEntity))
  val service = waitForNotNull(DebugBackendServiceLookup(statusEntity))
  withEntities(statusEntity.root, service) {
    // Each unregistered breakpoint is handed to the handler paired with its unwrapped payload.
    DebugBreakpointEntity.onNewMatching(
      predicate = NotRegisteredBreakpoint,
      computation = BreakpointWithPayload,
      action = BreakpointSyncHandler(pluginScope, service as DebugBackendService)
    )
  }
}
