// Stand-in for the host's fleet.common.topology package: hosts, their filesystems and services. The
// workspace's host is this machine, so every host id leads to the local filesystem.
package fleet.common.topology

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.kernel.plugins.ContributionScope

/** The filesystem of the host [hostId] (this machine), read through java.nio. */
class Filesystem(val hostId: String) : FsApi {
  /** The user's home directory, as a path string. */
  val homeDirectory: String get() = System.getProperty("user.home")

  val userHome: FileAddress? get() = FileAddress(hostId, ProtocolPath.of(homeDirectory))

  companion object {
    fun lookup(hostId: String): Filesystem? = Filesystem(hostId)
  }
}

/** A host of the workspace (this machine). */
class Host(val hostId: String = FileAddress.LOCAL_HOST_ID) {
  val fs: Filesystem get() = Filesystem(hostId)
}

/** A handle to a service [api] offered by a host. */
class Service<T>(val api: T)

/** Registers [contract] (a feature provider) in the host's index of contracts. */
fun ContributionScope.indexContract(contract: Any) {
  register("indexContract", contract)
}
