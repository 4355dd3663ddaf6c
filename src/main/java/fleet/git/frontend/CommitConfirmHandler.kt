/*
 * Handles confirmation of commits in a commit list: opens a non-preview commit tab for the
 * confirmed commits in the list repository's worktree under the given parent, then returns
 * Propagate.STOP.
 */
package fleet.git.frontend

import fleet.frontend.layout.LayoutEntity
import fleet.kernel.plugins.PluginScope
import noria.model.Propagate
import noria.ui.events.HandlerScope

private class CommitConfirmHandler(
  private val pluginScope: PluginScope,
  private val commitsList: GitCommitListEntity,
  private val parent: LayoutEntity,
) : NoriaFunction2<HandlerScope, List<GitCommitEntity>, Propagate> {
  override fun HandlerScope.invoke(confirmedCommits: List<GitCommitEntity>): Propagate {
    showCommitTab(
      pluginScope,
      commitsList.repository.worktree,
      confirmedCommits,
      parent,
      isPreview = false,
    )
    return Propagate.STOP
  }
}
