// Stand-in for the host's RPC descriptor type (fleet.rpc): names a remote API.
package fleet.rpc

interface RemoteApiDescriptor<T : Any> {
  val name: String
}
