package fleet.git.frontend

import andel.intervals.Interval
import andel.lines.Line
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import fleet.diff.frontend.DiffChunk
import fleet.frontend.ui.editor.GutterExtender
import noria.NoriaContext
import noria.ui.components.editor.EditorData

/**
 * Forwards the blame gutter call for one visible line; its date and author are drawn where the chunk
 * starts, or on the first visible line when the chunk began above it.
 */
internal fun NoriaContext.BlameInfoContent(
  visibleLine: GutterExtender.VisibleLine,
  editorData: EditorData,
  docVsHeadDiff: GitDocumentDiff?,
  blameChunk: Interval<Long, HeatedBlameChunk>?,
  diffChunk: DiffChunk,
  blameWidth: Dp,
  dateWidth: Dp,
  visibleLines: List<Line>,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  blame: GitBlameEntity,
) {
  blameInfo(visibleLine,
            editorData,
            docVsHeadDiff?.headDiff,
            blameChunk,
            diffChunk,
            blameWidth,
            dateWidth,
            blameChunk?.from == visibleLine.layout.from || visibleLine.layout.lineIdx == visibleLines.firstOrNull()?.lineIdx,
            dates,
            names,
            blame)
}
