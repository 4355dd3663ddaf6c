/*
 * Shows the "Repository" caption in the theme's tertiary text colour; the scope is cast to
 * NoriaContext and ReadScope, and either cast throws if unsupported.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys

import noria.NoriaContext
import noria.ReadScope

object FiltersRepositoryLabel : (RowScope) -> Unit {

  override fun invoke(rowScope: RowScope) {
    (rowScope as NoriaContext).UiText("Repository", color = (rowScope as ReadScope).theme[ThemeKeys.textTertiary])
  }
}
