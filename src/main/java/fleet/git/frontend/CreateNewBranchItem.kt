/*
 * Renders the "Create New Branch…" action row with an add icon, enabled only while the repository
 * is not locked; item must be a CreateNewBranchAction.
 */
package fleet.git.frontend

import fleet.compose.theme.components.actionItemCell
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal class CreateNewBranchItem(val item: GitBranchesPopupItem) : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    val icon = IconKeys.add
    val enabled = !(item as GitBranchesPopupItem.CreateNewBranchAction).repository.locked
    // The lock check runs before the scope is entered, so the cast is settled first.
    Runtime.enterScope(context, 0x23)
    actionItemCell(context, opts, "Create New Branch…", enabled = enabled, icon = icon)
    Runtime.exitScope(context)
  }
}
