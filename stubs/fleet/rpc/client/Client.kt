// Stand-in for the host's fleet.rpc.client package: `durable {}` re-runs a block after a lost
// connection; here everything is local, so there is no connection to lose and it runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
