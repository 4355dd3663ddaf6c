package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import fleet.git.protocol.VcsBranch
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ThemeKey

/**
 * One row of the branches popup. Each subtype has its own cell (see [gitBranchesMenuItems]) and its
 * own click behaviour ([GitBranchesMenuClickHandler]).
 */
sealed class GitBranchesPopupItem {
  /** The line between the items of two repositories. */
  object RepositoriesSeparator : GitBranchesPopupItem()

  /** A non-clickable title row, e.g. the repository name when several repositories are listed. */
  data class RepositoryBranchesHeader(
    val title: String,
    val tooltip: String? = null,
    val icon: ThemeKey<String>? = null,
  ) : GitBranchesPopupItem()

  /** The checked-out ref of [repository], with the push/pull/fetch submenu. */
  data class HeadBranchItem(val repository: RepositoryEntity) : GitBranchesPopupItem()

  /**
   * A local or remote branch of [repository] named by its full [headRefName]; clicking it checks
   * the branch out, [menuItemProvider] builds its submenu.
   */
  data class BranchItem(
    val repository: RepositoryEntity,
    val headRefName: String,
    val indent: Boolean,
    val menuItemProvider: NoriaContext.(PluginScope, ActionContext, RepositoryEntity, VcsBranch) -> List<MenuItem>,
  ) : GitBranchesPopupItem()

  /**
   * The row that creates a branch in [repository].
   */
  data class CreateNewBranchAction(val repository: RepositoryEntity) : GitBranchesPopupItem()

  /** Shown while an operation with conflicts is in progress; opens the changes tab. */
  data class ResolveConflictsAction(val repository: RepositoryEntity) : GitBranchesPopupItem()

  /** Fetches the repositories of the action context (all repositories when it names none). */
  object FetchAction : GitBranchesPopupItem()
}
