/*
 * Adds a Git group of file actions to the files tree context menu by registering an extender
 * entity whose extender builds that group each time menu items are requested.
 */
package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtender
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtenderEntity
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.ContributionScope
import noria.ReadScope
import noria.model.ActionContext

internal class GitFileContextMenuActionsExtender : FilesTreeMenuExtender {
  /**
   * Returns a one-element list: a single group labelled Git holding four action items, file
   * history, revert, compare with branch and compare with commit, in that order, all bound to the
   * given actionContext.
   */
  override fun ReadScope.menuItems(actionContext: ActionContext): List<MenuItem> =
    listOf(MenuItem.Group(
      "Git",
      actionMenuItem(GitActionId.GitFileHistory.id, actionContext),
      actionMenuItem(GitActionId.GitRevert.id, actionContext),
      actionMenuItem(GitActionId.GitCompareWithBranch.id, actionContext),
      actionMenuItem(GitActionId.GitCompareWithCommit.id, actionContext)
    ))
}

/** Adds the "Git" group of [GitFileContextMenuActionsExtender] to the file tree's context menu. */
internal fun ContributionScope.registerGitFileContextMenuActions() {
  new(FilesTreeMenuExtenderEntity) {
    it[FilesTreeMenuExtenderEntity.extenderAttr] = GitFileContextMenuActionsExtender()
  }
}
