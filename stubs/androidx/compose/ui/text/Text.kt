// Stand-in for the host's androidx.compose.ui.text package: text styles and measured text. Headless:
// measuring gives a fixed-pitch estimate and drawing does nothing.
package androidx.compose.ui.text

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * fontSize defaults to 13 sp. Compose's TextStyle leaves it unspecified.
 */
data class TextStyle(
  val color: Color? = null,
  val fontSize: TextUnit = 13.sp,
  val fontFamily: FontFamily? = null,
)

class MultiParagraph(val width: Float, val height: Float)

class TextLayoutResult(val text: String, val style: TextStyle, val multiParagraph: MultiParagraph, val firstBaseline: Float)

/** Measures text as [density]-scaled cells of 0.6 em per character and one line of 1.2 em. */
class TextMeasurer(
  val fontFamilyResolver: FontFamily.Resolver,
  val density: Density,
  val layoutDirection: LayoutDirection,
  val cacheSize: Int,
) {
  fun measure(text: String, style: TextStyle): TextLayoutResult {
    val em = style.fontSize.value * density.fontScale * density.density
    val lines = text.lines()
    val width = (lines.maxOf { it.length }) * em * 0.6f
    return TextLayoutResult(text, style, MultiParagraph(width, lines.size * em * 1.2f), em)
  }
}

fun DrawScope.drawText(textLayoutResult: TextLayoutResult, color: Color? = null, topLeft: Offset = Offset.Zero) {}

enum class PlaceholderVerticalAlign { AboveBaseline }

class Placeholder(val width: TextUnit, val height: TextUnit, val placeholderVerticalAlign: PlaceholderVerticalAlign)
