// Stand-in for the host's noria.ui package: applying a modifier to a block of UI.
package noria.ui

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.modifiers.MenuModifier
import noria.NoriaContext
import noria.node

/**
 * Renders [ui] with [modifier] applied; headless it records a "modifier" node carrying the modifier. The
 * context menu of the item with the cursor is shown below it, as a right click would open it.
 */
fun NoriaContext.withModifier(modifier: Modifier, ui: NoriaContext.() -> Unit) {
  node("modifier", props = mapOf("modifier" to modifier)) {
    ui()
    modifier.elements.filterIsInstance<MenuModifier>().filter { it.isCursor }.forEach { Menu(it.items()) }
  }
}
