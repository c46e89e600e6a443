/*
 * Maps a project root status to its root id, paired with the first debug backend service that
 * shares the root service's provider, or null when there is none.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootId
import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity

private object DebugSessionBackendLookup : (SharedProjectRootStatusEntity) -> Pair<ProjectRootId, DebugBackendService>? {
  override fun invoke(it: SharedProjectRootStatusEntity): Pair<ProjectRootId, DebugBackendService>? {
    // A null from firstOrNull or from the safe cast skips the final let, so the result is null.
    return lookup(ServiceEntity::provider, it.projectRootService.provider).firstOrNull { service ->
        service is DebugBackendService
      }.let { service ->
        service as? DebugBackendService
      }?.let { service ->
        it.root.id to service
      }
  }
}
