/*
 * Builds menu items for git ref context menus. Two composable items put the repository and a
 * comparison side into the action context and look up registered action IDs. The third is a plain
 * action that opens the new-branch panel.
 */
package fleet.git.frontend

import androidx.compose.runtime.Composable
import fleet.compose.theme.components.MenuItem
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.frontend.ui.triggers.GitActionId
import fleet.git.protocol.Oid
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext

/**
 * The comparison side pairs the display title with the target Oid; the item is nullable because
 * actionMenuItem may return null.
 */
@Composable
fun NoriaContext.compareWithCurrentBranchAction(
  actionContext: ActionContext,
  repository: RepositoryEntity,
  compareTitle: String,
  compareTarget: Oid,
): MenuItem? =
  actionMenuItem(
    GitActionId.GitCompareWithCurrentBranch.id,
    actionContext.put(
      GitDataKeys.repositoryEntityKey,
      repository
    ).put(GitDataKeys.comparisonSide, GitComparisonSide(compareTitle, compareTarget)),
  )

/**
 * Uses the same context as the compare action, but with the working-copy action ID and fixed menu
 * text.
 */
@Composable
fun NoriaContext.showDiffWithWorkingTreeAction(
  actionContext: ActionContext,
  repository: RepositoryEntity,
  compareTitle: String,
  compareTarget: Oid,
): MenuItem? =
  actionMenuItem(
    actionId = GitActionId.GitCompareWithWorkingCopy.id,
    customText = "Show Diff with Working Tree",
    context = actionContext.put(
      GitDataKeys.repositoryEntityKey,
      repository
    ).put(GitDataKeys.comparisonSide, GitComparisonSide(compareTitle, compareTarget)),
  )

/**
 * The item is disabled while the repository is locked; perform adds the repository and branch
 * start to the context it receives.
 */
fun newBranchFromHereAction (
  pluginScope: PluginScope,
  repository: RepositoryEntity,
  title: String,
  branchStart: GitNewBranchStart,
): MenuItem =
  MenuItem.Action(
    text = "New Branch from $title",
    enabled = !repository.locked,
    perform = {
      performGotoPanelAction(
        listOf(
          gitNewBranchFactoryID
        ),
        pluginScope,
        it.put(GitDataKeys.repositoryEntityKey, repository).put(GitDataKeys.newBranchStart, branchStart)
      )
    }
  )
