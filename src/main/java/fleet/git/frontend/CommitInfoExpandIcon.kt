/*
 * Draws the tiny ghost chevron button placed in the commit subject; the String parameter is
 * unused, and clicks go to CommitInfoExpandToggle with the state cell and current flag.
 */
package fleet.git.frontend

import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.tinyGhostButtonStyle

import noria.NoriaContext
import noria.StateCell
import noria.model.ThemeKey

class CommitInfoExpandIcon(private val icon: ThemeKey<String>, private val expandedState: StateCell<Boolean>, private val expanded: Boolean) : (NoriaContext, String) -> Unit {

  override fun invoke(context: NoriaContext, it: String) {
    context.GhostButton(icon, style = context.tinyGhostButtonStyle(), onClick = CommitInfoExpandToggle(expandedState, expanded))
  }
}
