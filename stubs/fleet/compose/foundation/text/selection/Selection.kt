// Stand-in for the host's fleet.compose.foundation.text.selection package: a region whose texts can be
// selected. Headless: it renders its content.
package fleet.compose.foundation.text.selection

import androidx.compose.ui.Modifier
import noria.NoriaContext

fun NoriaContext.NoriaSelectionContainer(modifier: Modifier = Modifier, selectionContainer: NoriaContext.() -> Unit) {
  selectionContainer()
}
