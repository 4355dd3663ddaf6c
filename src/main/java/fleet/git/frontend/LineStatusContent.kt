/*
 * Renders the line-status mark for one line by passing the head diff, the diff chunk, editor
 * interlines and text to lineStatus, with a color taken from the covering blame chunk's heat.
 */
package fleet.git.frontend

import andel.intervals.Interval
import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DiffChunk
import fleet.frontend.ui.editor.GutterExtender
import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal fun NoriaContext.LineStatusContent(
  visibleLine: GutterExtender.VisibleLine,
  hoveredStateLineNumberState: MutableState<Long?>,
  docVsHeadDiff: GitDocumentDiff?,
  diffChunk: DiffChunk,
  blameChunk: Interval<Long, HeatedBlameChunk>?,
  editorEntity: EditorEntity,
  editorData: EditorData,
) {
  // The color is null when no blame chunk covers the line; otherwise it is blameChunkColor of the
  // chunk's heat and total heat.
  lineStatus(visibleLine,
             hoveredStateLineNumberState,
             docVsHeadDiff?.headDiff,
             diffChunk,
             blameChunk?.data?.let { blame ->
               blameChunkColor(blame.heat, blame.totalHeat)
             },
             editorEntity,
             editorData.interlines,
             editorData.text)
}
