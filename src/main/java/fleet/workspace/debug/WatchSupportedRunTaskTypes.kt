/*
 * Copies each result of the supportedRunTaskTypes query into the given debug capabilities, writing
 * it inside a change block.
 */
package fleet.workspace.debug

import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.shared
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchSupportedRunTaskTypes(capabilities: SharedProjectRootDebugCapabilities) {
  val taskTypesQuery = query { supportedRunTaskTypes() }
  // Each value the query yields is assigned whole, replacing the one stored before.
  taskTypesQuery.launchOnEach { supportedTaskTypes ->
    change {
      shared {
        capabilities.supportedRunTaskTypes = supportedTaskTypes
      }
    }
  }
}
