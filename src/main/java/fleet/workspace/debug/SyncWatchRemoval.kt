/*
 * Callback that, each time it is invoked, launches a saga in the plugin scope that asks the
 * backend to remove one watch expression.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.exists
import fleet.common.debug.DebugBackendService
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.protocol.debug.DebugExpressionId
import fleet.rpc.client.durable

private class SyncWatchRemoval(
  private val pluginScope: PluginScope,
  private val backend: DebugBackendService,
  private val expressionId: DebugExpressionId,
) : () -> Unit {
  override fun invoke() {
    pluginScope.saga {
      durable {
        // The call is skipped when the backend entity no longer exists.
        if (backend.exists()) {
          backend.removeExpression(expressionId)
        }
      }
    }
  }
}
