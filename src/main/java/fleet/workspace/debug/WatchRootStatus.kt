package fleet.workspace.debug

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
* For each debugger service taken from the status entities of [root], watches the project root and the debugger service
* together until that service goes away.
*/
internal suspend fun CoroutineScope.watchRootStatus(root: SharedProjectRootEntity, capabilities: SharedProjectRootDebugCapabilities) {
  // Statuses the mapper turns into null are skipped, so no watchers start for them.
  val statusQuery = each(SharedProjectRootStatusEntity::class).filter(RootStatusMatches(root)).mapNotNull(DebugBackendServiceLookup)
  statusQuery.launchOnEach { backend ->
    coroutineScope {
      // Both watchers run concurrently; coroutineScope waits for both, and a failure in one
      // cancels the other.
      launch {
        trackDebugAvailability(backend, root, capabilities)
      }
      launch {
        watchSupportedDebuggers(backend)
      }
    }
  }
}
