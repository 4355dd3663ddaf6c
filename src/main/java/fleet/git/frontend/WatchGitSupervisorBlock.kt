package fleet.git.frontend

import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each watcher is launched as a child of the receiver scope, so all run concurrently and are
 * cancelled together with it; launch returns at once, and a failure in one child cancels the scope
 * and its siblings.
 */
internal suspend fun CoroutineScope.watchGitSupervisorBlock(pluginScope: PluginScope) {
  launch(block = gitWatcherTask1())
  launch(block = gitWatcherTask2(pluginScope))
  launch(block = gitWatcherTask3())
  launch(block = gitWatcherTask4())
  launch(block = gitWatcherTask5())
  launch(block = gitWatcherTask6())
  launch(block = gitWatcherTask7())
  launch(block = gitWatcherTask8())
  launch(block = gitWatcherTask9())
  launch(block = gitWatcherTask10(pluginScope))
  launch(block = gitWatcherTask11(pluginScope))
  launch(block = gitWatcherTask12())
  launch { updateAmendState(pluginScope) }
  launch(block = gitWatcherTask14(pluginScope))
  launch(block = gitWatcherTask15(pluginScope))
  launch { blameMarkupWorker(pluginScope) }
  launch(block = gitWatcherTask17())
}
