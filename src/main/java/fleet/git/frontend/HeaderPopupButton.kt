package fleet.git.frontend

import fleet.compose.theme.components.Colors
import noria.NoriaContext
import noria.StateCell
import noria.node

/**
 * The button of the window header that opens a popup: it shows [content] and toggles [shown]; while
 * [shown] is true the popup shows [popupContent]. Closing the popup sets [shown] to false.
 */
internal fun NoriaContext.headerPopupButton(
  shown: StateCell<Boolean>,
  popupContent: (NoriaContext) -> Unit,
  content: NoriaContext.(Colors) -> Unit,
) {
  // Read once per render; a click flips the value seen at that render.
  val isShown = read(shown)
  node("button", props = mapOf("popupButton" to true), onClick = { shown.value = !isShown }) {
    content(Colors())
  }
  // The popup node exists only while shown is true.
  if (isShown) {
    node("popup", props = mapOf("close" to { shown.value = false })) {
      popupContent(this)
    }
  }
}
