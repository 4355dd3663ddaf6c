// Stand-in for the host's fleet.compose.theme.text package: the themed text specs that text style keys
// resolve to, and paragraph styles of texts.
package fleet.compose.theme.text

/** A themed text style: size in sp and weight (400 regular, 600 semi-bold). */
data class TextSpec(val name: String, val size: Float = 13f, val weight: Int = 400)

/** How a text is laid out as a paragraph; [multiline] texts wrap instead of being clipped. */
data class NoriaParagraphStyle(val wraps: Boolean = false) {
  companion object {
    val multiline: NoriaParagraphStyle = NoriaParagraphStyle(wraps = true)
  }
}
