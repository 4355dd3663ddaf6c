package fleet.git.frontend

import fleet.common.topology.Host
import fleet.git.common.withGit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the welcome screen's clone with the git of one host (the workspace's host is this machine).
 */
class GitBackend private constructor(private val host: Host) {
  /**
   * Clones [url] into [target] (absolute, or relative to the home directory) in a coroutine of
   * [scope]; a GitCancellationToken in the scope's context aborts the git run. [onProgress] gets a
   * line to show while it runs, [onDone] the failure, or null when the clone succeeded. Without a
   * target nothing is run and [onDone] gets null.
   */
  fun clone(scope: CoroutineScope, url: String, target: String?, onProgress: (String) -> Unit, onDone: (Throwable?) -> Unit) {
    scope.launch {
      // A null target runs no git, and onDone gets null as if the clone had succeeded.
      val failure = if (target == null) {
        null
      }
      else {
        onProgress("Cloning $url into $target…")
        withGit(host) { git ->
          val home = host.fs.userHome ?: error("The home directory of host ${host.hostId} is not known")
          // "--" keeps a url that starts with "-" from being read as an option.
          git.exec("clone", listOf("--", url, target), home).throwIfNonZero()
        }.exceptionOrNull()
      }
      onDone(failure)
    }
  }

  companion object {
    /** The backend of the host whose server side is [host]. */
    fun getInstance(host: Host): GitBackend = GitBackend(host)
  }
}
