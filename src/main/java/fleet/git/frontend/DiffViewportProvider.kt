/*
 * Builds the gutter viewport for the lines on screen. On each call it reads the latest editor data
 * and maps the first and last visible lines to document line numbers. It then builds a diff chunk
 * for that span, minus the excluded fragments, and hands it to a DiffForLineProvider that renders
 * each line.
 */
package fleet.git.frontend

import andel.lines.Line
import andel.text.textLines

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.frontend.ui.editor.GutterExtender.Viewport

import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal class DiffViewportProvider(
    private val editorDataState: State<EditorData>,
    private val documentDiff: DocumentDiff?,
    private val excludeFragments: Set<Long>,
    private val hoveredStateLineNumberState: MutableState<Long?>,
    private val editorEntity: EditorEntity,
) : (NoriaContext, List<Line>) -> Viewport {
    override fun invoke(
        context: NoriaContext,
        visibleLines: List<Line>,
    ): Viewport {
        // The State is read on each call, so the current text and interlines are used rather than
        // those present at construction.
        val editorData = editorDataState.value
        val lines = editorData.text.view().textLines()
        // visibleLines must not be empty, since first() throws on an empty list.
        val firstLine = lines.atCharOffset(visibleLines.first().from).lineNumber
        val lastLine = lines.atCharOffset(visibleLines.last().to).lineNumber
        // The chunk only covers firstLine..lastLine with excludeFragments left out, and every line
        // of this viewport shares it.
        val diff = buildDiffChunk(documentDiff, firstLine, lastLine, excludeFragments)
        return Viewport(
            DiffForLineProvider(diff, documentDiff, editorData, hoveredStateLineNumberState, editorEntity)
        )
    }
}

/**
 * Gutter content of an editor that shows [documentDiff]: the line statuses of the lines on screen.
 */
internal fun gutterExtenderContent(
    editorData: State<EditorData>,
    documentDiff: DocumentDiff?,
    excludeFragments: Set<Long>,
    hoveredStatusLineNumber: MutableState<Long?>,
    editorEntity: EditorEntity,
): (NoriaContext, List<Line>) -> Viewport =
    DiffViewportProvider(editorData, documentDiff, excludeFragments, hoveredStatusLineNumber, editorEntity)
