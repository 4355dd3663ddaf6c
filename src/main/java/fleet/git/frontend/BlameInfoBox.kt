/*
 * Renders the blame gutter cell for one visible editor line. It casts the incoming BoxScope to
 * NoriaContext for composing and to ReadScope for reading theme and density. It draws the chunk's
 * date and author only on the chunk's starting line, or on any line when firstLine is set. It then
 * paints a background rectangle of blameWidth by the line's height. When the theme defines a
 * diff-deleted border color, it adds 1dp border strips around deleted sections.
 */
package fleet.git.frontend

import andel.intervals.Interval
import andel.lines.LineBasedHeight
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toHeight
import fleet.compose.theme.getDensity
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.textAttrs
import fleet.diff.frontend.DocumentDiff
import fleet.frontend.ui.editor.GutterExtender
import noria.NoriaContext
import noria.ReadScope
import noria.model.getEditorScheme
import noria.ui.components.editor.EditorData

private class BlameInfoBox(
  private val blameChunk: Interval<Long, HeatedBlameChunk>?,
  private val visibleLine: GutterExtender.VisibleLine,
  private val firstLine: Boolean,
  private val dates: Map<String, TextLayoutResult>,
  private val names: Map<String, TextLayoutResult>,
  private val dateWidth: Dp,
  private val deleted: Boolean,
  private val color: Color?,
  private val documentDiff: DocumentDiff?,
  private val editorData: EditorData,
  private val deletedNext: Boolean,
  private val blameWidth: Dp,
) : (BoxScope) -> Unit {
  override fun invoke(scope: BoxScope) {
    val context = scope as NoriaContext
    val readScope = scope as ReadScope

    // The label appears when the chunk begins at this line's layout start, or when firstLine
    // forces it so that a chunk which started earlier still gets a label.
    if (blameChunk != null && (blameChunk.from == visibleLine.layout.from || firstLine)) {
      // True when the chunk ends inside this line's layout range [from, to): for from=10, to=20
      // and chunk.to=15, it is the chunk's last line.
      val lastLine = visibleLine.layout.from <= blameChunk.to && blameChunk.to < visibleLine.layout.to
      context.BlameChunkDateAndAuthor(
        blameChunk.data,
        dates,
        names,
        dateWidth,
        visibleLine.topHalfLeading,
        visibleLine.digitBaseline,
        lastLine,
        Modifier.padding(top = visibleLine.metrics.interlineHeightAbove)
      )
    }

    // Deleted sections drop one line from the total, so the blame fill stops a line early. The
    // line-based height is turned into dp using this line's height.
    val height = (
      if (deleted) {
        // section deleted, paint blame until the penultimate line
        visibleLine.layout.totalHeight - LineBasedHeight.ONE_LINE
      }
      else visibleLine.layout.totalHeight
    ).toHeight(visibleLine.height.value).dp

    // The rectangle is anchored at the canvas origin, and its sides are rounded to whole pixels
    // under the current density.
    val rect = with(readScope.getDensity()) {
      Rect(
        Offset.Zero,
        Size(
          blameWidth.roundToPx().toFloat(),
          height.roundToPx().toFloat()
        )
      )
    }

    // A null border color means the theme has none, which skips all of the border drawing below.
    val deletedColor = readScope.getTheme()
      .textAttrs(getEditorScheme().diffDeletedWithBorder)
      .decoration?.borderColor
    context.Canvas(with(scope) { Modifier.matchParentSize() }) {

      // With no chunk color, the background is left unpainted.
      color?.let { drawRect(color, rect.topLeft, rect.size) }

      if (deletedColor != null) {

        // Queries the diff's right side from this line's start, keeps the first fragment that the
        // DeletedInterlineHeight predicate allows, and takes the first deletion interline at that
        // fragment's start offset. Any missing step yields 0.dp.
        val deletedInterlineHeight =
          documentDiff?.diff?.queryRight(visibleLine.layout.from, editorData.text)?.takeWhile(
            DeletedInterlineHeight(visibleLine)
          )?.firstOrNull()?.let { fragment ->
            editorData.interlines.query(fragment.startOffset, fragment.startOffset).mapNotNull(
              DeletedInterlineMapper
            ).firstOrNull({ it.isDeletion() })?.let { interline ->
              interline.height.toHeight(visibleLine.height)
            }
          } ?: 0.dp

        val withDeletedLine = deletedInterlineHeight > 0.dp

        // if next line is deleted, draw border
        if (deletedNext) {
          // A strip 1dp tall, rounded to px, placed directly under the rectangle's bottom edge.
          val deletedNextRect = rect.copy(
            top = rect.bottom,
            bottom = rect.bottom + 1.dp.roundToPx()
          )
          drawRect(
            deletedColor,
            deletedNextRect.topLeft,
            deletedNextRect.size
          )
        }

        // deletion before the first line of the document: draw the border at the top
        if (deleted && visibleLine.text.lineNumber == 0L && withDeletedLine) {
          // Only the first document line (number 0) can carry a deletion above it, so the strip
          // sits along the rectangle's top.
          val deletedRect = rect.copy(
            bottom = rect.top + 1.dp.roundToPx()
          )
          drawRect(
            deletedColor,
            deletedRect.topLeft,
            deletedRect.size
          )
        }

        // draw the border below the deleted interline
        if (deleted) {
          // A 1dp strip ending where the deleted interline ends. With an interline of 20dp at
          // density 2, it spans px 38 to 40. With height 0, it sits just above the rectangle's
          // top.
          val deletedRect = rect.copy(
            top = rect.top - 1.dp.roundToPx() + deletedInterlineHeight.roundToPx(),
            bottom = rect.top + deletedInterlineHeight.roundToPx(),
          )
          drawRect(
            deletedColor,
            deletedRect.topLeft,
            deletedRect.size
          )
        }
      }
    }
  }
}
