// Stand-in for the host's fleet.rpc.core package: the failure of a remote call.
package fleet.rpc.core

open class RpcException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
