// Stand-in for the host's fleet.compose.theme.overlay package: a host for overlays (interlines) drawn
// above editors. Headless, it renders its content in a box node.
package fleet.compose.theme.overlay

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.node
import noria.ui.components.editor.InterlineHostKey

fun NoriaContext.OverlayHost(key: InterlineHostKey, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  node("overlayHost", props = mapOf("key" to key, "modifier" to modifier)) { content() }
}
