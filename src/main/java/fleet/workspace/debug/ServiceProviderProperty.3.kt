package fleet.workspace.debug

import fleet.common.topology.ServiceEntity

/**
 * Property reference to ServiceEntity.provider, which can also be called as a (ServiceEntity) ->
 * provider function.
 */
val serviceProvider = ServiceEntity::provider
