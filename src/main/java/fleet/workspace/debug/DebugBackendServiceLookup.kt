/*
 * Finds a project root's debug backend by searching the services tied to the root's provider and
 * taking the first that is a DebugBackendService. The class does this for one status entity given
 * up front, and the companion does it for any entity passed in.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup
import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity

class DebugBackendServiceLookup(
  private val statusEntity: SharedProjectRootStatusEntity,
) : () -> ServiceEntity? {
  /**
   * The provider is read again on every call, so the result follows the current state of the
   * status entity.
   */
  override fun invoke(): ServiceEntity? {
    val provider: ServiceProviderEntity = statusEntity.projectRootService.provider
    // The lookup order decides which match wins, and null comes back when no service is a debug
    // backend.
    return lookup(serviceProviderProperty, provider)
      .firstNotNullOfOrNull { it as? DebugBackendService }
  }

  companion object : (SharedProjectRootStatusEntity) -> DebugBackendService? {
    // First service registered by the root's provider that is a debug backend.
    override fun invoke(projectRootStatusEntity: SharedProjectRootStatusEntity): DebugBackendService? =
      lookup(ServiceEntity::provider, projectRootStatusEntity.projectRootService.provider)
        .firstNotNullOfOrNull { ref -> ref as? DebugBackendService }
  }
}
