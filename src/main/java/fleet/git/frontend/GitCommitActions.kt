/*
 * Builds menu entries for a single commit: checkout, compare with the current branch or working
 * tree, new branch, and reset of the current branch. Checkout and reset start a saga scoped to the
 * commit's repository in the given plugin scope, and are disabled while that repository is locked.
 * The compare entries reuse repository-level overloads, passing the commit's short form as title
 * and its id as target.
 */
package fleet.git.frontend

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.takeIfExists
import fleet.compose.theme.components.MenuItem
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.UID
import noria.NoriaContext
import noria.model.ActionContext

/**
 * The saga name embeds the short form, so "git checkout" plus the short id labels the running
 * task.
 */
internal fun GitCommitEntity.checkoutAction(pluginScope: PluginScope): MenuItem =
  MenuItem.Action(
    title = "Checkout ${short}",
    enabled = !repository.locked,
    action = { pluginScope.saga(repository, name = "git checkout ${short}") { checkoutActionSaga(this@checkoutAction) } }
  )

@Composable
internal fun NoriaContext.compareWithCurrentBranchAction(actionContext: ActionContext, commit: GitCommitEntity): MenuItem? =
  compareWithCurrentBranchAction(actionContext, repository = commit.repository, compareTitle = commit.short, compareTarget = commit.id)

@Composable
internal fun NoriaContext.showDiffWithWorkingTreeAction(actionContext: ActionContext, commit: GitCommitEntity): MenuItem? =
  showDiffWithWorkingTreeAction(actionContext, repository = commit.repository, compareTitle = commit.short, compareTarget = commit.id)

internal fun GitCommitEntity.newBranchFromHereAction(pluginScope: PluginScope): MenuItem = newBranchFromHereAction(pluginScope, repository, title = "Here", branchStart = GitNewBranchStart(short, short))

/**
 * The group is disabled if the caller passes false or the repository is locked; each of the three
 * modes goes through enqueueReset with this commit.
 */
internal fun GitCommitEntity.resetActions(pluginScope: PluginScope, enabled: Boolean = true): MenuItem.Group = MenuItem.Group(
  title = "Reset Current Branch To Here",
  enabled = enabled && !repository.locked,
  children = listOf(
    MenuItem.Action("Mixed — Keep All Changes") { enqueueReset(pluginScope, GitResetMode.Mixed, this) },
    MenuItem.Action("Keep — Keep Only Uncommited Changes") { enqueueReset(pluginScope, GitResetMode.Keep, this) },
    MenuItem.Action("Hard — Discard All Changes") { enqueueReset(pluginScope, GitResetMode.Hard, this) },
  )
)

private fun enqueueReset(pluginScope: PluginScope, mode: GitResetMode, commit: GitCommitEntity) {
  // takeIfExists guards the name lookup, so a commit entity that no longer exists gives a null oid
  // instead of reading its attributes.
  val oid = commit.takeIfExists()?.presentable()
  pluginScope.saga(commit.repository, commit, name = "git reset ${mode.cli} $oid") {
    // A fresh random UID identifies each reset command sent to the repository.
    commit.repository.submit(GitCommand.Reset(UID.random(), mode = mode, newHead = commit.presentable()))
  }
}
