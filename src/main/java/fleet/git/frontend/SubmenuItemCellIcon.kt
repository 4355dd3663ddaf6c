/*
 * Draws a right-pointing chevron icon inside its own runtime scope, with the icon color taken from
 * the cell's text color so it matches the surrounding item.
 */
package fleet.git.frontend

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext
import noria.impl.Runtime

internal object SubmenuItemCellIcon : (NoriaContext, ItemCellColors) -> Unit {
  override fun invoke(context: NoriaContext, colors: ItemCellColors): Unit {
    Runtime.enterScope(context, 52)
    Icon(context, ThemeKeys.chevronRightIcon, colors = mapOf("icon" to colors.text))
    Runtime.exitScope(context)
  }
}
