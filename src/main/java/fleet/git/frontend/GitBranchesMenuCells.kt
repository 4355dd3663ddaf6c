package fleet.git.frontend

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.ActiveSubmenuState
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.keys.ThemeKeys
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ThemeKey
import noria.node
import noria.ui.components.list.ListItemOpts

/**
 * The cell renderer of the branches menu: one cell per [items] entry, chosen by its type. A click on
 * a cell goes to [GitBranchesMenuClickHandler]. All branch rows share one submenu state, so at most
 * one of them shows its submenu.
 */
internal fun NoriaContext.gitBranchesMenuItems(
  items: List<GitBranchesPopupItem>,
  pluginScope: PluginScope,
): NoriaContext.(Int, ListItemOpts) -> Unit {
  // Remembered, so the open submenu survives recomposition. It is shared by every row, and its key
  // is the index of the row whose submenu is open.
  val submenuState: MutableState<ActiveSubmenuState?> = remember { mutableStateOf(null) }
  val clickHandler = GitBranchesMenuClickHandler(pluginScope)
  // [index] must be a valid index into [items].
  return { index, opts ->
    when (val item = items[index]) {
      // The separator and the header are rendered outside the click node, so they never reach the
      // click handler.
      GitBranchesPopupItem.RepositoriesSeparator -> SeparatorItem(this, opts)
      is GitBranchesPopupItem.RepositoryBranchesHeader -> RepositoryBranchesHeaderItem(item)(this, opts)
      else -> node("menuEntry", onClick = { clickHandler(this, item) }) {
        // The else branch covers the one subtype left, FetchAction; any other subtype reaching it
        // would render as the fetch item.
        when (item) {
          is GitBranchesPopupItem.HeadBranchItem -> BranchItemCell(item.repository.head, index, item, submenuState)(this, opts)
          is GitBranchesPopupItem.BranchItem -> branchItem(pluginScope, index, opts, item, submenuState)
          is GitBranchesPopupItem.CreateNewBranchAction -> CreateNewBranchItem(item)(this, opts)
          is GitBranchesPopupItem.ResolveConflictsAction -> ResolveConflictsItem(this, opts)
          else -> FetchItem(this, opts)
        }
      }
    }
  }
}

/**
 * A local or remote branch row: its short name, ahead/behind counts and the submenu its item
 * provides. A branch that is gone from the repository is shown disabled without a submenu.
 */
private fun NoriaContext.branchItem(
  pluginScope: PluginScope,
  index: Int,
  opts: ListItemOpts,
  item: GitBranchesPopupItem.BranchItem,
  submenuState: MutableState<ActiveSubmenuState?>,
) {
  // The branch is looked up by its full ref on every render and is null once it is gone from the
  // repository.
  val branch = findBranch(item.repository, item.headRefName)
  // A locked repository also disables the row. A missing branch leaves no submenu builder, so no
  // submenu opens.
  branchItemCell(
    key = index,
    opts = opts,
    enabled = branch != null && !item.repository.locked,
    name = branch?.presentable() ?: item.headRefName,
    description = branch?.let { branchesPopupItemDescription(it) },
    indent = item.indent,
    submenuState = submenuState,
    submenuBuilder = branch?.let { b -> { ac: ActionContext -> item.menuItemProvider(this, pluginScope, ac, item.repository, b) } },
  )
}

/** Typing in the search bar needs no extra handling: the menu filters its items itself. */
internal fun gitBranchesMenuSearchHandler() {
}

/** The menu-level submenu builder; none, since every branch cell renders its own submenu. */
internal fun gitBranchesMenuSubmenuBuilder(@Suppress("UNUSED_PARAMETER") pluginScope: PluginScope): (NoriaContext.(Int) -> Unit)? = null

/** The body of a branch cell, see [BranchItemCellGroupBody]. */
internal fun NoriaContext.branchItemCellAction(
  isHovered: Boolean,
  submenuState: MutableState<ActiveSubmenuState?>,
  opts: ListItemOpts,
  name: String,
  enabled: Boolean,
  description: String?,
  tooltip: String?,
  icon: ThemeKey<String>?,
  indent: Boolean,
  key: Int,
) {
  BranchItemCellGroupBody(isHovered, submenuState, opts, this, name, enabled, description, tooltip, icon, indent, key)()
}

/** The submenu of a branch cell: the items [submenuBuilder] makes from the collected action context. */
internal fun branchItemSubmenuAction(
  submenuBuilder: (ActionContext) -> List<MenuItem>,
  actionContextCollector: ActionContextCollector,
): NoriaContext.() -> Unit = {
  BranchItemCellMenuBody(this, submenuBuilder, actionContextCollector)()
}

/** The content of a cell that opens a submenu: the chevron. */
internal fun submenuItemContent(): NoriaContext.(ItemCellColors) -> Unit = SubmenuItemCellIcon

/**
 * The trailing part of a branch cell: a chevron in the cell's text colour; while the pointer is in
 * the submenu of the active row ([submenuEntered]) it keeps the selected look.
 */
internal class BranchItemCellGroupMenu(
  private val opts: ListItemOpts,
  private val submenuEntered: Boolean,
  private val isActive: Boolean,
  private val submenuState: MutableState<ActiveSubmenuState?>,
  private val index: Int,
) : (NoriaContext, ItemCellColors) -> Unit {
  override fun invoke(cell: NoriaContext, colors: ItemCellColors) {
    // Only the active row is highlighted. Its chevron takes the text colour while the pointer is
    // in the submenu, while its own submenu is open (key equals index) or while the row is
    // selected; otherwise it takes the secondary text colour.
    val highlighted = isActive && (submenuEntered || submenuState.value?.key == index || opts.isSelected)
    cell.Icon(ThemeKeys.chevronRightIcon, colors = mapOf("icon" to if (highlighted) colors.text else colors.secondaryText))
  }
}
