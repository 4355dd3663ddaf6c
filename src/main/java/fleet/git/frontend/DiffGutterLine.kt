/*
 * Renders the gutter cell of one visible line. It looks up the line's status in the chunk, and for
 * changed lines it works out whether the line carries a diff interline and whether it is hovered.
 * It then builds a status rect with a matching color. A Canvas with pointer input is emitted for
 * every line, so hovering and clicking work even on unchanged lines.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import fleet.common.document.EditorEntity
import fleet.diff.frontend.DiffChunk
import fleet.diff.frontend.DiffInterline
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.GutterDiffLineType
import fleet.frontend.ui.editor.GutterExtender.VisibleLine
import fleet.frontend.ui.editor.lineStatusWidth

import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal class DiffGutterLine(
    private val visibleLine: VisibleLine,
    private val diff: DiffChunk,
    private val documentDiff: DocumentDiff?,
    private val editorData: EditorData,
    private val hoveredStateLineNumberState: MutableState<Long?>,
    private val editorEntity: EditorEntity,
) : (NoriaContext) -> Unit {
    override fun invoke(context: NoriaContext) {
        val lineNumber = visibleLine.text.lineNumber
        val lineStatus = diff.getStatus(lineNumber)
        val statusRect = if (lineStatus.type != GutterDiffLineType.SAME) {
            // Inside this when, diff names documentDiff's diff and shadows the chunk field; a null
            // documentDiff or a null diff means no interline.
            val interline = when (val diff = documentDiff?.diff) {
                null -> null
                else -> {
                    // Scans the fragments from queryRight at the line's start, but only while they
                    // end within the line, and takes the first. It then searches the interlines
                    // over that fragment's range for the first DiffInterline. If the first
                    // fragment already ends past the line, takeWhile yields nothing and interline
                    // stays null.
                    diff.queryRight(visibleLine.layout.from, editorData.text)
                        .takeWhile(FragmentWithinVisibleLine(visibleLine))
                        .firstOrNull()
                        ?.let { fragment ->
                            editorData.interlines.query(fragment.startOffset, fragment.endOffsetExcluding)
                                .firstNotNullOfOrNull { (it.data as? DiffInterline) }
                        }
                }
            }
            // The cell counts as hovered only when a hovered line number is set and
            // checkInOneRange puts it and this line in one range; no hovered line gives false.
            val hovered = hoveredStateLineNumberState.value?.let {
                diff.checkInOneRange(lineNumber, it)
            } ?: false
            // The status is copied so that hasInterline reflects the lookup above, and the color
            // depends on the line type and on hover.
            context.fullLineStatusRect(
                visibleLine,
                lineStatus.copy(
                    hasInterline = interline != null
                ),
                hovered,
                editorData.text,
                editorData.interlines,
                context.getLineStatusColor(
                    lineStatus.type,
                    null,
                    hovered
                )
            )
        } else {
            // SAME lines get no rect, so DiffLineRectCanvas draws nothing for them.
            null
        }
        // The canvas is lineStatusWidth wide and as tall as the line's total height.
        Canvas(
            context,
            Modifier
                .linePointerInput(documentDiff, editorEntity, hoveredStateLineNumberState, lineNumber, false)
                .size(lineStatusWidth, visibleLine.metrics.totalHeight),
            DiffLineRectCanvas(statusRect),
        )
    }
}
