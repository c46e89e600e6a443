// Stand-in for the host's RPC flow (fleet.rpc.core): a flow handed over an RPC call.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

class RpcFlow<T>(private val flow: Flow<T>) {
  fun toFlow(): Flow<T> = flow
}
