/*
 * Builds the gutter content for one visible line. It first finds the heated blame chunk covering
 * the line's start, then wraps a line-status composable and an optional blame-info composable into
 * a GutterExtender.ForLine. Both lambdas capture the same blameChunk, so the status color and the
 * blame text come from one chunk.
 */
package fleet.git.frontend

import andel.intervals.mapValues
import andel.lines.Line
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DiffChunk
import fleet.frontend.ui.editor.GutterExtender
import noria.ui.components.editor.EditorData

/**
 * The query uses the single offset fromChar as both bounds, so it matches chunks covering that
 * character; firstOrNull yields null when blame is null or nothing covers it.
 */
internal fun ForLineProvider(
  blame: GitBlameEntity?,
  hoveredStateLineNumberState: MutableState<Long?>,
  docVsHeadDiff: GitDocumentDiff?,
  diffChunk: DiffChunk,
  editorEntity: EditorEntity,
  editorData: EditorData,
  hasBlame: Boolean,
  blameWidth: Dp,
  dateWidth: Dp,
  visibleLines: List<Line>,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  visibleLine: GutterExtender.VisibleLine,
): GutterExtender.ForLine {
  // blame chunk covering the start of this line
  val blameChunk = blame?.blame
    ?.mapValues(HeatBlameChunk(blame))
    ?.query(visibleLine.text.fromChar, visibleLine.text.fromChar)
    ?.firstOrNull()
  // These lambdas only capture values here; the gutter runs them later.
  return GutterExtender.ForLine(
    lineStatus = {
      LineStatusContent(visibleLine,
                        hoveredStateLineNumberState,
                        docVsHeadDiff,
                        diffChunk,
                        blameChunk,
                        editorEntity,
                        editorData)
    },
    blameInfo = if (blame != null && hasBlame) {
      {
        // blameInfo stays null unless a blame entity exists and hasBlame is true.
        BlameInfoContent(visibleLine,
                         editorData,
                         docVsHeadDiff,
                         blameChunk,
                         diffChunk,
                         blameWidth,
                         dateWidth,
                         visibleLines,
                         dates,
                         names,
                         blame)
      }
    }
    else null
  )
}
