/*
 * Turns one diff chunk into gutter content, one line at a time. For each visible line it returns a
 * ForLine wrapping a new DiffGutterLine. Every line built by one provider shares the same chunk,
 * document diff, editor data and hover state.
 */
package fleet.git.frontend

import androidx.compose.runtime.MutableState

import fleet.common.document.EditorEntity
import fleet.diff.frontend.DiffChunk
import fleet.diff.frontend.DocumentDiff
import fleet.frontend.ui.editor.GutterExtender.ForLine
import fleet.frontend.ui.editor.GutterExtender.VisibleLine

import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal class DiffForLineProvider(
    private val diff: DiffChunk,
    private val documentDiff: DocumentDiff?,
    private val editorData: EditorData,
    private val hoveredStateLineNumberState: MutableState<Long?>,
    private val editorEntity: EditorEntity,
) : (NoriaContext, VisibleLine) -> ForLine {
    /**
     * A fresh DiffGutterLine is built on every call; it keeps no state between lines beyond the
     * shared MutableState for hover.
     */
    override fun invoke(context: NoriaContext, visibleLine: VisibleLine): ForLine {
        return ForLine(
            DiffGutterLine(
                visibleLine,
                diff,
                documentDiff,
                editorData,
                hoveredStateLineNumberState,
                editorEntity
            )
        )
    }
}
