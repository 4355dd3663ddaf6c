package fleet.git.frontend

import fleet.git.common.GitOutput
import fleet.kernel.plugins.PluginScope

/**
 * How to run `git fetch`: [trace] says who asked for it (it goes to the log); [remote] is the
 * remote to fetch, null for all of them.
 */
data class GitFetchOptions(val trace: String, val remote: String? = null) {
  /**
   * A named remote is fetched alone; with none, --all fetches every remote.
   */
  fun toCli(): List<String> = if (remote != null) listOf(remote) else listOf("--all")
}

/**
 * Runs `git fetch` in [repository] with a progress bar (cancellable) and returns its output;
 * the caller reports failures. Remote branches are updated by the branch watcher afterwards.
 */
suspend fun PluginScope.fetch(repository: RepositoryEntity, options: GitFetchOptions): GitOutput {
  // trace only goes to the debug log and never changes the command.
  GitQueue.logger.debug("git fetch in ${repository.worktree}: ${options.trace}")
  // cancellationToken comes from the progress bar, so cancelling the bar stops the git process.
  return withProgressBar(this, repository.executor, "git fetch", "Fetching\u2026") { _, cancellationToken ->
    repository.withGit { exec("fetch", options.toCli(), repository.worktree, cancellationToken) }
  }
}
