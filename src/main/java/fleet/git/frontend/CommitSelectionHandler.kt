/*
 * Opens the selected commits of a commit list in a preview commit tab for the list repository's
 * worktree, passing isPreview = true and returning nothing.
 */
package fleet.git.frontend

import fleet.frontend.layout.LayoutEntity
import fleet.kernel.plugins.PluginScope
import noria.ui.events.HandlerScope

private class CommitSelectionHandler(
  private val pluginScope: PluginScope,
  private val commitsList: GitCommitListEntity,
  private val parent: LayoutEntity,
) : NoriaFunction2<HandlerScope, List<GitCommitEntity>, Unit> {
  override fun HandlerScope.invoke(selectedCommits: List<GitCommitEntity>) {
    showCommitTab(
      pluginScope,
      commitsList.repository.worktree,
      selectedCommits,
      parent,
      isPreview = true,
    )
  }
}
