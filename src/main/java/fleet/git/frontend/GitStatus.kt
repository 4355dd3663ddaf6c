/*
 * Checks a repository's Git version and three options that speed up `git status`. If the version
 * is older than 2.38 or any option is unset, it posts a notification saying what to change.
 * `notifyStatusMayBeSlow` reads the version and config inside `withGit` and packs the results into
 * `GitSituation`. It then builds the notification inside `change`: an error with instructions only
 * for old Git, otherwise a warning with a "Set options" button. That button starts a saga running
 * `updateGitOptions`, which shows a progress bar, tests the untracked cache first when that option
 * is pending, and then writes each option with `git config`.
 */
package fleet.git.frontend

import fleet.api.BackendProgressId
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.frontend.notifications.NotificationButtonSecondary
import fleet.git.common.GitBinary
import fleet.git.common.GitCancellationToken
import fleet.git.common.withGit
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import java.nio.file.Path

suspend fun notifyStatusMayBeSlow(
  pluginScope: PluginScope,
  host: Host,
  repository: RepositoryEntity,
) {
  // Carries the results out of the `withGit` lambda, so the notification is built after the Git
  // call returns; `optionsToSetText` holds one "name = value" line per pending option.
  data class GitSituation(
    val optionsToSet: HashMap<String, String>,
    val needUpdateGit: Boolean,
    val gitPath: String,
    val userHome: ProtocolPath?,
    val optionsToSetText: String,
  )

  withGit(host) { git ->
    val version = git.version().getOrElse {
      GitStatusUpdater.logger.error { "Could not retrieve version to notify about slow status: ${it.message}" }
      // Returning null here makes `getOrNull()` yield null, so nothing is shown when the version
      // cannot be read.
      return@withGit null
    }
    val worktree = repository.worktree
    val cfg = git.config(worktree)
    /**
     * Compared number by number, not as strings: "2.4" and "2.37.1" are older than 2.38, "10.0" is
     * newer.
     */
    val needUpdateGit = isVersionBelow(version, listOf(2, 38))
    val hasFsMonitor = cfg["core.fsmonitor"].toBoolean()
    val hasUntrackedCache = cfg["core.untrackedcache"].toBoolean()
    /**
     * Only the exact value "all" counts; "normal" or an unset key leaves this false.
     */
    val showAllUntrackedFiles = cfg["status.showuntrackedfiles"].toString() == "all"
    // Do not notify only when the Git version supports the options (2.38+) and all the options are already set.
    if (!needUpdateGit && hasFsMonitor && hasUntrackedCache && showAllUntrackedFiles) {
      return@withGit null
    }
    val currentOptions = GitStatusOptions(
      fsMonitor = hasFsMonitor,
      untrackedCache = hasUntrackedCache,
      showAllUntrackedFiles = showAllUntrackedFiles,
    )
    GitStatusUpdater.logger.warn { "Notify user about slow status at ${repository.worktree.path.joinToString()}; git path = ${git.gitPath.joinToString()}; git version = $version; options = $currentOptions;" }
    // Used to pretty-print paths.
    val userHome = host.fs.userHome?.path
    /**
     * Example: fsmonitor on and the other two off gives `core.untrackedcache = true` and
     * `status.showuntrackedfiles = all`.
     */
    val optionsToSet = currentOptions.findOptionsToUpdate()
    GitSituation(
      optionsToSet = optionsToSet,
      needUpdateGit = needUpdateGit,
      gitPath = git.gitPath.joinToString(),
      userHome = userHome,
      optionsToSetText = optionsToSet.entries.joinToString(separator = "\n") { (name, value) ->
        "$name = $value"
      }
    )
  }.getOrNull()?.let { situation ->
    val needUpdateGit = situation.needUpdateGit
    // The button lambda captures this map, so clicking writes exactly the options computed when
    // the notification was made.
    val optionsToSet = situation.optionsToSet
    change {
      val worktreePath = repository.worktree.path.toStringPretty(situation.userHome)
      notify(
        HasPaths(
          notificationKind = if (needUpdateGit) {
            NotificationKind.Error
          }
          else {
            NotificationKind.Warning
          },
          titleText = if (needUpdateGit) {
            "Old Git version affects performance"
          }
          else {
            "Git configuration affects performance"
          },
          customActions = if (needUpdateGit) {
            // No button for old Git, because the description says this version does not support
            // these options.
            emptyList()
          }
          else {
            listOf(
              NotificationButtonSecondary("Set options") {
                pluginScope.saga {
                  // `globally = false` writes to the repository's own config, since each command
                  // runs in the worktree without `--global`.
                  updateGitOptions(pluginScope, repository, optionsToSet, false)
                }
              }
            )
          },
          descriptionText = if (needUpdateGit) {
            """<html>
              |<b>Current Git version does not support options to speed up status operation.</b>
              |<br>Consider updating to version 2.38+, then set following options in your Git config file.
              |<br>
              |<hr style="border: none;border-top: 1px solid #808588;border-bottom: none;">
              |${situation.gitPath}:
              |<br>
              |<pre style="padding-left: 8px;"> ${
              optionsToSet.entries.joinToString(separator =
                                                """ </pre>
              |<br><pre style="padding-left: 8px;"> """.trimMargin()
              ) { (key, value) ->
                "$key = $value"
              }
            }</pre>
              |</html>""".trimMargin()
          }
          else {
            """<html>
              |<p>Slow repository status can be an indication of problems with the
              |<a href="${"https://docs.example/git-performance"}">performance</a>
              |of your Git configuration.
              |</p>
              |<br>
              |<p>Add or update missing settings in your Git config file to improve the speed of Git updates.</p>
              |<br>
              |<hr style="border: none;border-top: 1px solid #808588;border-bottom: none;">
              |<p>Consider setting the following options for <i>$worktreePath</i>:</p>
              |<br>
              |<pre style="padding-left: 8px;"> ${
              situation.optionsToSetText.replace("\n", """<br> """)
            }</pre>
              |</html>
            """.trimMargin()
          }
        )
      )
    }
  }
}

internal suspend fun updateGitOptions(
  pluginScope: PluginScope,
  repository: RepositoryEntity,
  optionsToUpdate: HashMap<String, String>,
  globally: Boolean,
) {
  // Cancelling the progress bar reaches each Git command through `cancellationToken`.
  withProgressBar(pluginScope, repository.executor, "", "Setting options…") { progressId, cancellationToken ->
    withGitOrNotification(repository, "set status options") { git ->
      if (optionsToUpdate.containsKey("core.untrackedcache")) {
        // Runs before any config write, so a failing test throws and leaves the config unchanged.
        testUntrackedCache(git, repository, progressId, cancellationToken)
      }
      for ((name, value) in optionsToUpdate) {
        // Example: `core.fsmonitor`/`true` gives `config core.fsmonitor true`, or `config --global
        // core.fsmonitor true` when `globally` is set.
        val args = buildList {
          if (globally) add("--global")
          add(name)
          add(value)
        }
        // `HashMap` iteration order is unspecified, so the write order varies; a non-zero exit
        // stops the loop and keeps the options already written.
        git.exec("config", args, repository.worktree, cancellationToken).throwIfNonZero()
      }
    }
  }
}

private suspend fun testUntrackedCache(git: GitBinary, repository: RepositoryEntity, progressId: BackendProgressId, cancellationToken: GitCancellationToken) {
  repository.executor.updateProgress(progressId) { it.copy(comment = "Testing untracked cache…") }
  // The `--test-untracked-cache` flag makes Git check whether the untracked cache can work in this
  // worktree.
  git.exec("update-index", listOf("--test-untracked-cache"), repository.worktree, cancellationToken).throwIfNonZero()
}

/**
 * Maps each disabled flag to the value that enables it; when all three flags are on, the map is
 * empty.
 */
private fun GitStatusOptions.findOptionsToUpdate(): HashMap<String, String> {
  val result = HashMap<String, String>()

  if (!fsMonitor) {
    result.put("core.fsmonitor", "true")
  }
  if (!untrackedCache) {
    result.put("core.untrackedcache", "true")
  }
  if (!showAllUntrackedFiles) {
    result.put("status.showuntrackedfiles", "all")
  }

  return result
}

internal fun ProtocolPath.toStringPretty(userHome: ProtocolPath?): String {
  val userHomeRelativePath = relativeSegmentsTo(userHome)

  // Example: with home /home/u, the path /home/u/work/repo gives "~/work/repo", joined with the
  // platform separator by `Path.of`; an empty relative result falls back to the full path.
  return if (userHomeRelativePath.isNotEmpty()) {
    Path.of("~", *userHomeRelativePath.toTypedArray()).toString()
  }
  else {
    this.joinToString()
  }
}

/**
 * Whether the dotted [version] ("2.37.1", "2.39.2.windows.1") is below [minimum], compared number by
 * number; a missing or non-numeric part counts as 0.
 */
private fun isVersionBelow(version: String, minimum: List<Int>): Boolean {
  // Example: "2.39.2.windows.1" becomes [2, 39, 2, 0, 1]; the non-numeric "windows" part turns
  // into 0.
  val parts = version.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
  for (i in minimum.indices) {
    val part = parts.getOrElse(i) { 0 }
    if (part != minimum[i]) {
      // The first differing part decides: for "2.37.1" against [2, 38], 2 equals 2, then 37 < 38
      // gives true.
      return part < minimum[i]
    }
  }
  // Every compared part is equal, so "2.38" and "2.38.5" are not below the minimum.
  return false
}
