/*
 * Draws the title row of the header button. Under the Old toolbar style an icon and a 4 dp spacer
 * precede the title. The title is trimmed in the middle and weighted without fill, so it shrinks
 * to fit the space left.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Colors
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.Trim
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.ui.components.IslandsLayoutLocals
import noria.ui.components.MainToolbar

internal class HeaderTitleRowContent(private val widget: GitHeaderWidget, private val colors: Colors) : (RowScope) -> Unit {
    override fun invoke(row: RowScope) {
        if (row.getCurrent(IslandsLayoutLocals.LocalMainToolbarStyle) == MainToolbar.Old) {
            row.Icon(
                iconKey = widget.icon,
                overrideThemeValues = mapOf("icon" to row.theme.get(ThemeKeys.TextTertiary)).takeIf { widget.discoveryResults.isEmpty() }
            )
            row.Spacer(Modifier.width(4.dp))
        }
        row.UiText(
            text = widget.title,
            color = if (widget.discoveryResults.isNotEmpty()) colors.foreground else row.theme.get(ThemeKeys.TextDisabled),
            style = TextStyleKeys.Default,
            trim = Trim.Middle,
            modifier = with(row) { Modifier.weight(1f, fill = false) }
        )
    }
}
