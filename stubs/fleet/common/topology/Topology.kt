// Stand-in for the host's service topology (fleet.common.topology): services, the providers that
// serve them, and the workspace services a plug-in registers. Not the host's code.
package fleet.common.topology

import com.jetbrains.rhizomedb.SimpleEntity
import fleet.rpc.RemoteApiDescriptor

/** Something that serves services, such as a project root's backend process. */
class ServiceProviderEntity : SimpleEntity() {
  var name: String = ""
}

abstract class ServiceEntity : SimpleEntity() {
  lateinit var provider: ServiceProviderEntity
}

/** The services registered under one workspace service name. */
class WorkspaceServices(val services: MutableList<Any>)

fun <T : Any> WorkspaceServices.register(descriptor: RemoteApiDescriptor<T>, impl: T) {
  services += impl
}
