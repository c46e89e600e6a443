package fleet.workspace.debug

import com.jetbrains.rhizomedb.lookup
import fleet.common.debug.DebugBackendService
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity

class DebugBackendServiceLookup(
  private val statusEntity: SharedProjectRootStatusEntity,
) : () -> ServiceEntity? {
  override fun invoke(): ServiceEntity? {
    val provider: ServiceProviderEntity = statusEntity.projectRootService.provider
    // Returns the first service of this root's provider that is a DebugBackendService, or null if
    // none is.
    return lookup(serviceProviderProperty, provider)
      .firstNotNullOfOrNull { it as? DebugBackendService }
  }
}
