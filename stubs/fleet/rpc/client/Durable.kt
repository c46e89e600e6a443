// Stand-in for the host's RPC client (fleet.rpc.client): there is no transport to retry, so a
// durable block runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
