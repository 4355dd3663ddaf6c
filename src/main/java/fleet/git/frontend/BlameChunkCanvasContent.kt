/*
 * Draws one blame chunk's gutter cell on a full-size canvas as a colored rectangle with a date or
 * author text on top. The text is taken from prebuilt layout maps, and the rectangle is shifted
 * into the visible area by the viewport's top offset.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import noria.NoriaContext

internal fun NoriaContext.BlameChunkCanvasContent(
  lastLine: Boolean,
  dates: Map<String, TextLayoutResult>,
  blameChunk: HeatedBlameChunk,
  color: Color,
  datePadding: Float,
  baseline: Dp,
  topHalfLeading: Dp,
  names: Map<String, TextLayoutResult>,
  dateWidth: Dp,
  namePadding: Float,
  viewport: IntRect,
) {
  Canvas(Modifier.fillMaxSize()) {
    // The last line shows the chunk's date and other lines show its author name; a missing map key
    // gives null, so only the rectangle is drawn.
    val text = if (lastLine) {
      dates[blameChunk.dateKey()]
    }
    else {
      names[blameChunk.nameKey()]
    }
    // the canvas spans the whole layout, so the box is shifted by the viewport offset
    val boxTopOffset = (blameChunk.boxOffset * namePadding) - viewport.top
    // The height comes from boxY with a zero start, so it does not depend on the chunk's box
    // offset.
    val boxHeight = blameChunk.boxY(0f, baseline, topHalfLeading)
    drawRect(color = color, topLeft = Offset(0f, boxTopOffset), size = Size(dateWidth.toPx(), boxHeight))
    text?.let { stableText ->
      drawText(stableText, topLeft = Offset(datePadding, blameChunk.boxY(0f, baseline, topHalfLeading)))
    }
  }
}
