package fleet.git.frontend

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.keys.ThemeKeys

internal object SubmenuItemCellIcon : (noria.NoriaContext, ItemCellColors) -> kotlin.Unit {
  override fun invoke(context: noria.NoriaContext, colors: ItemCellColors): kotlin.Unit {
    noria.impl.Runtime.enterScope(context, 52)
    // The chevron takes the cell's text color so it matches the label in every cell state.
    Icon(context, ThemeKeys.chevronRightIcon, colors = mapOf("icon" to colors.text))
    noria.impl.Runtime.exitScope(context)
  }
}
