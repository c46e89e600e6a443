// Stand-in for the host's debug workspace API (fleet.common.debug): the remote API that the
// plug-in serves as workspace service "debug", and its descriptor.
package fleet.common.debug

import fleet.rpc.RemoteApiDescriptor

interface DebugWorkspaceApi

object DebugWorkspaceApiRemoteApiDescriptorImpl : RemoteApiDescriptor<DebugWorkspaceApi> {
  override val name = "DebugWorkspaceApi"
}
