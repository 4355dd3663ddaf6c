/*
 * Draws the fixed text "Repository" in the theme's tertiary text colour.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.ReadScope

internal object SyncViewRepositoryLabel : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    // The cast requires the row scope to also be a ReadScope, because the theme lookup needs one.
    row.UiText("Repository", (row as ReadScope).theme[ThemeKeys.textTertiary])
  }
}
