// Stand-in for the host's fleet.compose.theme.graphics package: colour helpers.
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color

/** This colour with its alpha multiplied by [alpha] (clamped to 0..1). */
fun Color.applyAlpha(alpha: Float): Color {
  val a = ((argb shr 24) and 0xFF) * alpha.coerceIn(0f, 1f)
  return Color((a.toLong().coerceIn(0L, 255L) shl 24) or (argb and 0xFFFFFFL))
}
