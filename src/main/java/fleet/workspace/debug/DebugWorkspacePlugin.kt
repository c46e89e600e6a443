/*
 * Loads the debug workspace plugin: it registers the breakpoint entity type, exposes the debug
 * workspace API as the "debug" workspace service, and starts the breakpoint, session, stack, watch
 * and variable workers. The plugin scope passed to load reaches the API implementation and three
 * of the workers.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugWorkspaceApi
import fleet.common.debug.DebugWorkspaceApiRemoteApiDescriptorImpl
import fleet.common.topology.register
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.rpc.RemoteApiDescriptor
import fleet.workspace.topology.workspaceServices

class DebugWorkspacePlugin : Plugin<Unit>{
  /**
   * The companion object serves as this plugin's key.
   */
  override val key: Plugin.Key<Unit> = Companion

  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) {
    register(DebugBreakpointEntity)

    workspaceServices("debug") {
      // If the descriptor is null, checkNotNull throws IllegalStateException with this message and
      // the service is not registered.
      val remoteApiDescriptor = checkNotNull<RemoteApiDescriptor<DebugWorkspaceApi>>(DebugWorkspaceApiRemoteApiDescriptorImpl) { "Couldn't get remoteApiDescriptor for ${DebugWorkspaceApi::class}, enable RPC plugin" }
      register(remoteApiDescriptor, XDebugWorkspaceApi(pluginScope))
    }

    /**
     * Lambdas are used where a worker needs pluginScope; the other workers are passed as function
     * references.
     */
    worker { breakpointsToBackendWorker(pluginScope) }
    worker(::breakpointEntityToBreakpointAnchorEntityWorker)
    worker(::updateBreakpointStateWorker)
    worker(::syncBreakpointStateWithDebugServicesWorker)
    worker(::debugAvailabilityWorker)

    worker { debugSessionWorker(pluginScope) }
    worker(::fetchStacks)
    worker(::fetchStackFrames)
    worker(::fetchBoundDebugWatchEntities)
    worker { syncWatchEntities(pluginScope) }
    worker(::fetchDebugVariableEntityFetchActionEntities)
    worker(::fetchDebugVariableEntityActionEntities)
    worker(::fetchVariableChildren)
    worker(::fetchVariables)
    worker(::fetchVariablesUpdates)
    worker(::applyVariableUpdates)
    worker(::deleteObsoleteDebugSessions)
  }
}
