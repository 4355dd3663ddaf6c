package fleet.git.common

import fleet.kernel.plugins.ContributionScope
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The plugin's usage reports. They are only written to the local log: nothing is sent off this machine.
 */
object GitReports {
  private val logger = KLoggers.logger(GitReports::class)

  fun record(name: String, value: String) {
    logger.info { "git report $name = $value" }
  }
}

/** Registers the plugin's reports with the host (as a local record). */
fun ContributionScope.registerGitReports() {
  // Registered under the key "reports".
  register("reports", GitReports)
}

/** Records the version of the git of this machine once, in the background. */
fun ContributionScope.startGitVersionReporting() {
  // This scope is not tied to the plugin's, so the report outlives an unloaded plugin.
  CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
    // No git on the PATH, or a failing version(), is recorded as "none".
    val version = GitBinary.find()?.version()?.getOrNull() ?: "none"
    GitReports.record("git.version", version)
  }
}
