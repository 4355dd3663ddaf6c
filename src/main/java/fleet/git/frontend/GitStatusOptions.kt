package fleet.git.frontend

/**
 * The repository's settings that make `git status` fast: `core.fsmonitor`, `core.untrackedcache`
 * and `status.showuntrackedfiles = all`, each true when it is already set that way.
 */
data class GitStatusOptions(
  val fsMonitor: Boolean,
  val untrackedCache: Boolean,
  val showAllUntrackedFiles: Boolean,
)
