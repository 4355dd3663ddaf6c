/*
 * Draws the label of a filter popup button as a callable that takes the NoriaContext.
 */
package fleet.git.frontend

import fleet.compose.theme.components.Colors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext

internal class FilterPopupButtonText(private val text: String,
                                     private val default: Boolean,
                                     private val colors: Colors) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    // A default filter label uses the theme's tertiary text color; any other label follows the
    // foreground color the button passes in.
    context.UiText(text,
                   color = if (default) context.theme[ThemeKeys.textTertiary] else colors.foreground)
  }
}
