// Stand-in for the host's fleet.frontend.ui.layout package: the standard placeholder of an empty tab.
// Headless, a placeholder records a "placeholder" node holding its texts and content.
package fleet.frontend.ui.layout

import noria.NoriaContext
import noria.model.ThemeKey
import noria.node

/** Centers [content] in the available space, as tab placeholders do. */
fun NoriaContext.defaultPlaceholderAlignment(content: NoriaContext.() -> Unit) {
  node("placeholder", content = content)
}

/** An empty tab's placeholder: icon, title, explanation, then [content] (usually one button). */
fun NoriaContext.defaultTabPlaceholder(
  iconKey: ThemeKey<String>,
  title: String,
  placeholder: String,
  content: NoriaContext.() -> Unit,
) {
  node("placeholder", title, props = mapOf("icon" to iconKey.id)) {
    node("text", placeholder)
    content()
  }
}
