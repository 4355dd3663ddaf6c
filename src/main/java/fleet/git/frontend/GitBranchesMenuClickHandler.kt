/*
 * Handles a click on a branches popup entry by dispatching on its type. Creating a branch opens
 * the go-to panel with the new-branch factory and the repository put into the action context.
 * Resolving conflicts navigates to the repository's changes tab in a saga. Fetching triggers the
 * Git fetch action, and a branch item starts a checkout saga. Every path, including unmatched
 * items and a branch that findBranch cannot resolve, ends by closing the popup.
 */
package fleet.git.frontend

import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.events.HandlerScope

internal class GitBranchesMenuClickHandler(
  private val pluginScope: PluginScope,
) : (HandlerScope, GitBranchesPopupItem) -> Unit {
  override fun invoke(handlerScope: HandlerScope, item: GitBranchesPopupItem) {
    when (item) {
      is GitBranchesPopupItem.CreateNewBranchAction -> {
        performGotoPanelAction(
          listOf(gitNewBranchFactoryID),
          pluginScope = pluginScope,
          actionContext = handlerScope.actionContext.put(GitDataKeys.repositoryEntityKey, item.repository)
        )
      }
      is GitBranchesPopupItem.ResolveConflictsAction -> {
        pluginScope.saga(item.repository) {
          navigate(gitChangesTabViewTypeId, GitChangesTabLocation.Repository(item.repository.worktree),
                   ShowOpts(requestFocus = true, reuseExisting = true, window = lastFocusedWindow()))
        }
      }
      is GitBranchesPopupItem.FetchAction -> {
        performAction(handlerScope.actionContext, GitActionId.GitFetch.id)
      }
      is GitBranchesPopupItem.BranchItem -> {
        findBranch(item.repository, item.headRefName)?.let { branch ->
          val (target: String, base: String?) = if (!branch.local) {
            // drop the remote name and its slash, keep the remote ref as the base
            presentable(branch).substringAfter('/') to branch.refname
          }
          else
            presentable(branch) to null
          // The saga is keyed to the repository and named after the branch; for a remote branch
          // presented as "origin/main", the target is "main" and the base is its full refname.
          pluginScope.saga(item.repository, taskName = "git checkout ${presentable(branch)}") {
            checkoutBranch(item, target, base)
          }
        }
      }
      else -> {} // headers, separators and the head branch only close the popup
    }
    performAction(handlerScope.actionContext, CommonTrigger.ClosePopup)
  }
}
