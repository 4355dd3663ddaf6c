/*
 * Draws a divider row between popup sections; opts is accepted to fit the cell signature but is
 * not passed to separatorItemCell.
 */
package fleet.git.frontend

import fleet.compose.theme.components.separatorItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object SeparatorItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    Runtime.enterScope(context, 0x22)
    separatorItemCell(context)
    Runtime.exitScope(context)
  }
}
