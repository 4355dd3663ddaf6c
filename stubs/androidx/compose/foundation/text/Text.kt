// Stand-in for the host's androidx.compose.foundation.text package: inline content placed into texts.
package androidx.compose.foundation.text

import androidx.compose.ui.text.Placeholder
import noria.NoriaContext

/** A placeholder in a text, filled by [children] (called with the placeholder's alternate text). */
class InlineTextContent(val placeholder: Placeholder, val children: NoriaContext.(String) -> Unit)
