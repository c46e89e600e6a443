/*
 * A mutable property reference to ProjectRootsHookService.provider that reads and writes it by
 * casting the receiver, and for set the value, so a null value throws. Two more references expose
 * ServiceEntity::provider, one internal and one public.
 */
package fleet.workspace.debug

import fleet.common.ProjectRootsHookService
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ServiceProviderProperty : MutablePropertyReference1Impl(
  ProjectRootsHookService::class.java,
  "provider",
  "getProvider()Lfleet/common/topology/ServiceProviderEntity;",
  0) {
  override fun get(receiver: Any?) = (receiver as ProjectRootsHookService).provider

  override fun set(receiver: Any?, value: Any?) {
    (receiver as ProjectRootsHookService).provider = value as ServiceProviderEntity
  }
}

internal val serviceProviderProperty = ServiceEntity::provider

val serviceProvider = ServiceEntity::provider
