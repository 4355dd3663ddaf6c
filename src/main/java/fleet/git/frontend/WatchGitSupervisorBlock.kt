package fleet.git.frontend

import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each watcher is launched as a child of the receiver scope, so all run concurrently and are
 * cancelled together with it; launch returns at once, and a failure in one child leaves its
 * siblings running.
 */
internal suspend fun CoroutineScope.watchGitSupervisorBlock(pluginScope: PluginScope) {
  launch(block = watchRepositoryDiscovery())
  launch(block = watchRepositoryStatus(pluginScope))
  launch(block = writeStatusBatches())
  launch(block = watchBranches())
  launch(block = pauseUpdatersDuringCommands())
  launch(block = watchConflictDiffs())
  launch(block = watchRepositoryDetails())
  launch(block = watchSyncListBranches())
  launch(block = loadSyncListCommits())
  launch(block = autoFetchRepositories(pluginScope))
  launch(block = watchHeadAndIndexContents(pluginScope))
  launch(block = watchDocumentDiffs())
  launch { updateAmendState(pluginScope) }
  launch(block = watchHeadDiffPairs(pluginScope))
  launch(block = watchAmendDiffPairs(pluginScope))
  launch { blameMarkupWorker(pluginScope) }
  launch(block = watchAmendDocumentDiffs())
}
