package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Starts the workers of the front end in [pluginScope]: the command queues of the repositories
 * ([processCommandQueues]) and, for each repository seen for the first time, its changes and history tabs
 * ([openRepositoryTabs]).
 */
fun ContributionScope.startUiWorkers(pluginScope: PluginScope) {
  // Created once per database; the collector below does nothing while it is missing.
  if (KnownRepositoriesEntity.singleOrNull() == null) {
    new(KnownRepositoriesEntity) {
      it[KnownRepositoriesEntity.worktreesAttr] = emptySet()
    }
  }
  pluginScope.launch {
    processCommandQueues(pluginScope)
  }
  pluginScope.launch {
    Db.versions.collect {
      val knownRepositories = KnownRepositoriesEntity.singleOrNull() ?: return@collect
      val repositories = RepositoryEntity.all().filter { it.exists() }.toSet()
      // Runs only when some repository's worktree is not yet known, so a version with no new
      // repository costs no tab work.
      if (repositories.any { it.worktree !in knownRepositories.worktrees }) {
        try {
          openRepositoryTabs(knownRepositories, repositories)
        }
        catch (e: CancellationException) {
          // Cancellation goes on up, so the worker stops with the plugin scope and is not logged
          // as a failure.
          throw e
        }
        catch (e: Exception) {
          GitWatcher.logger.error(e, "Failed to open the tabs of ${repositories.map { it.worktree }}")
          // Not tried again on every change: they count as known.
          repositories.forEach { change(KnownRepositoryChange(knownRepositories, it)) }
        }
      }
    }
  }
}
