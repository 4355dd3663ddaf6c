/*
 * Builds the gutter viewport for the currently visible lines. It maps their character range to
 * line numbers and computes one diff chunk, including conflict lines, for that whole span. It then
 * returns a per-line factory that delegates to ForLineProvider, or null when the span is unchanged
 * and no blame exists.
 */
package fleet.git.frontend

import andel.lines.Line
import andel.text.textLines
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.GutterExtender
import noria.ui.components.editor.EditorData

fun GitGutter(
  editorDataState: State<EditorData>,
  docVsHeadDiff: GitDocumentDiff?,
  blame: GitBlameEntity?,
  hoveredStateLineNumberState: MutableState<Long?>,
  editorEntity: EditorEntity,
  hasBlame: Boolean,
  blameWidth: Dp,
  dateWidth: Dp,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  visibleLines: List<Line>,
): GutterExtender.Viewport? {
  val editorData = editorDataState.value
  val textLines = editorData.text.view().textLines()
  // visibleLines must be non-empty, since first() and last() throw otherwise; the line range runs
  // from the first line's start to the last line's end offset.
  val startLine = textLines.atCharOffset(visibleLines.first().from).lineNumber
  val endLine = textLines.atCharOffset(visibleLines.last().to).lineNumber
  val conflicts = conflictLines(docVsHeadDiff?.conflictMarkup, visibleLines)
  // This single diffChunk is shared by every line's content in this viewport.
  val diffChunk = buildDiffChunk(documentDiff = docVsHeadDiff?.headDiff,
                                 fromLine = startLine,
                                 toLineInclusive = endLine,
                                 conflictLines = conflicts)
  // nothing to show when the visible lines are unchanged and there is no blame
  if (diffChunk.isSame && blame == null) return null

  // The factory captures the editorData read once above, so every line uses the same snapshot.
  return GutterExtender.Viewport(forLine = { visibleLine ->
    ForLineProvider(
      blame,
      hoveredStateLineNumberState,
      docVsHeadDiff,
      diffChunk,
      editorEntity,
      editorData,
      hasBlame,
      blameWidth,
      dateWidth,
      visibleLines,
      dates,
      names,
      visibleLine
    )
  })
}
