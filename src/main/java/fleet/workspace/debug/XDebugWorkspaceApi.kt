package fleet.workspace.debug

import fleet.common.debug.DebugWorkspaceApi
import fleet.kernel.plugins.PluginScope

/**
 * The debugger's remote API, registered as the workspace service "debug"; its calls run in the
 * plugin scope.
 */
class XDebugWorkspaceApi(private val pluginScope: PluginScope) : DebugWorkspaceApi
