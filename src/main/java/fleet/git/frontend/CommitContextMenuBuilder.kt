/*
 * Builds the right-click menu for one commit, in separator-divided groups: checkout and new-branch
 * actions plus copying the revision, then comparisons with the current branch and the working
 * tree, then reset actions, then an AI explain entry.
 */
package fleet.git.frontend

import fleet.common.ai.aiPresent
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.buildMenu
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.actionMenuItem
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext

internal class CommitContextMenuBuilder(
    private val actionContextCollector: ActionContextCollector,
    private val commit: GitCommitEntity,
    private val pluginScope: PluginScope,
    private val viewOptions: CommitViewOptions,
) : NoriaFunction2<NoriaContext, ActionContext, List<MenuItem>> {
  override fun NoriaContext.invoke(p1: ActionContext): List<MenuItem> {
    // The action context is collected once per menu build and shared by both comparison items.
    val actionContext = actionContextCollector.collectActionContext()
    // Which reset actions appear depends on viewOptions.resettable; takeIf turns the AI entry into
    // null when aiPresent() is false, and that null is what buildMenu receives.
    return buildMenu(
      commit.checkoutAction(pluginScope),
      commit.newBranchFromHereAction(pluginScope),
      MenuItem.Action("Copy Revision Number") { CopyRevisionNumberHandler(pluginScope, commit)(it) },
      MenuItem.Separator,
      compareWithCurrentBranchAction(actionContext, commit),
      showDiffWithWorkingTreeAction(actionContext, commit),
      MenuItem.Separator,
      commit.resetActions(pluginScope, viewOptions.resettable),
      MenuItem.Separator,
      // only shown when the AI assistant is available
      actionMenuItem(GitAiActionIds.explainCommit, actionContextCollector, iconKey = IconKeys.Ai.assistant).takeIf { aiPresent() },
    )
  }
}
