// Stand-in for the host's noria.ui package: applying a modifier to a block of UI.
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.node

/** Renders [ui] with [modifier] applied; headless it records a "modifier" node carrying the modifier. */
fun NoriaContext.withModifier(modifier: Modifier, ui: NoriaContext.() -> Unit) {
  node("modifier", props = mapOf("modifier" to modifier), content = ui)
}
