// Stand-in for the host's androidx.compose.ui.text.font package: font families (names only, headless).
package androidx.compose.ui.text.font

class FontFamily(val name: String) {
  /** Resolves families to fonts; the stand-in measures text without fonts. */
  interface Resolver
}
