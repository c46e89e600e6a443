package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup
import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity

/**
 * Returns null when none of the provider's services is a debug backend. If several are, the first
 * one found wins.
 */
object DebugBackendServiceLookup : (SharedProjectRootStatusEntity) -> DebugBackendService? {
  // First service registered by the root's provider that is a debug backend.
  override fun invoke(projectRootStatusEntity: SharedProjectRootStatusEntity): DebugBackendService? =
    lookup(ServiceEntity::provider, projectRootStatusEntity.projectRootService.provider)
      .firstNotNullOfOrNull { ref -> ref as? DebugBackendService }
}
