/*
 * Shows the trailing chevron of a filter popup button: it points up while the popup is open and
 * down otherwise.
 */
package fleet.git.frontend

import fleet.compose.theme.components.Icon
import fleet.frontend.icons.IconKeys
import noria.NoriaContext

internal class FilterPopupButtonIcon(private val popupShown: Boolean) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    if (popupShown) {
      context.Icon(IconKeys.chevronUp)
    } else
      context.Icon(iconKey = IconKeys.chevronDown)
  }
}
