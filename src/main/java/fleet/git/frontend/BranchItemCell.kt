/*
 * Renders the popup row for the current head: the head ref is shown by its presentable name, the
 * row is disabled while the repository is locked, and an actions submenu is attached only when the
 * head resolves to a known branch. The submenu builder runs later, on demand, inside its own
 * nested Runtime scope.
 */
package fleet.git.frontend

import androidx.compose.runtime.MutableState
import fleet.compose.theme.components.ActiveSubmenuState
import fleet.compose.theme.components.MenuItem
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ActionContext
import noria.ui.components.list.ListItemOpts

internal class BranchItemCell(val head: GitRefEntity, val index: Int, val item: GitBranchesPopupItem, val submenuState: MutableState<ActiveSubmenuState?>) : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    // item must be a HeadBranchItem, or this cast fails; the later casts of item rely on the same
    // rule.
    val branch = (head as? GitBranchEntity)?.let { findBranch((item as GitBranchesPopupItem.HeadBranchItem).repository, it.refname) }
    Runtime.enterScope(context, 0x27)
    val enabled = !(item as GitBranchesPopupItem.HeadBranchItem).repository.locked
    val head = head.presentable()
    val details = branch?.let { branchesPopupItemDescription(it) }
    val icon = IconKeys.moduleActive
    val actionsMenu: ((ActionContext) -> List<MenuItem>)? = if (branch != null) { ac -> Runtime.enterScope(context, 0x26)
      val menu = context.buildHeadBranchActionsMenu(ac, item.repository, branch)
      Runtime.exitScope(context)
      menu } else null
    context.branchItemCell(index, opts, enabled, head, details, icon = icon, submenuState = submenuState, submenuBuilder = actionsMenu)
    Runtime.exitScope(context)
  }
}
