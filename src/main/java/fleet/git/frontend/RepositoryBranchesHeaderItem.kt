/*
 * Renders a repository's section header from the RepositoryBranchesHeader item's title, tooltip
 * and icon; the cast on the first access lets tooltip and icon be read directly.
 */
package fleet.git.frontend

import fleet.compose.theme.components.headerItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal class RepositoryBranchesHeaderItem(val item: GitBranchesPopupItem) : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    Runtime.enterScope(context, 0x21)
    headerItemCell(context, opts, (item as GitBranchesPopupItem.RepositoryBranchesHeader).title, item.tooltip, icon = item.icon)
    Runtime.exitScope(context)
  }
}
