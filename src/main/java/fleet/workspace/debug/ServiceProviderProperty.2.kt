package fleet.workspace.debug

import fleet.common.topology.ServiceEntity

/**
 * Attribute reference used to look up services by their provider entity.
 */
internal val serviceProviderProperty = ServiceEntity::provider
