/*
 * Adds a git blame column to an editor's gutter. When the editor has an entity, it reads that
 * document's blame chunks and pre-measures author and date labels in the default UI text style.
 * Their widths are summed into the column width. That width, a diff of the document against HEAD
 * and a hovered-line state go to GitGutter for each set of visible lines. The same hovered-line
 * state object is also published through the extender's extensions under HoveredStatusLine.
 */
package fleet.git.frontend

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.theme
import fleet.diff.frontend.HoveredStatusLine
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.memo
import noria.remember
import noria.ui.components.editor.GutterLayout

internal val GitBlameGutterExtenderProviderImpl = GutterExtenderProvider { editorDataState ->
    val entity = memo { editorEntityFor(editorDataState) }

    // Without an editor entity the let is skipped and the provider's lambda yields null.
    entity?.let { editorEntity ->
        val hoveredStateLineNumberState = remember { mutableStateOf<Long?>(null) }
        val blame = GitBlameEntity.of(editorEntity.document)

        val uiTextStyle = composeStyle(
            key = TextStyleKeys.default,
            theme = theme,
            fontResources = LocalFontResources.current,
            fontRasterizationSettings = LocalFontRasterizationSettings.current
        )

        // Stays null when the document has no blame entity; the label memos below are keyed on
        // this list, so they re-run only when it changes.
        val blameChunks = blame?.blame?.asIterable()?.map { it.data }

        // Name and date layouts are measured once per label and keyed by the label text, so the gutter can
        // look up each line's text without re-laying it out; they are measured again when the blame changes.
        val names = memo(blameChunks) {
            // associate keeps the last chunk for a repeated key, so two chunks with the same
            // authorShort produce one entry laid out from the later chunk.
            blameChunks.orEmpty().associate { chunk -> chunk.authorShort to layoutBlameName(chunk, uiTextStyle) }
        }

        val dates = memo(blameChunks) {
            blameChunks.orEmpty().associate { chunk -> chunk.commitDate to layoutBlameDate(chunk, uiTextStyle) }
        }

        // The pair is destructured date first, then name, matching the argument order.
        val (dateWidth, nameWidth) = blameWidth(dates, names)

        // The column stays visible while the gutter still reserves room for it, even without blame data.
        val hasBlame = memo {
            blame?.isNotEmpty() == true ||
                editorDataState.value.meta[GutterLayout]?.let { it.extensionWidth > 0.dp } == true
        }

        // For example, a 70dp date column and a 110dp name column give 180dp; without blame the
        // width is 0dp.
        val blameWidth = if (hasBlame) dateWidth + nameWidth else 0.dp

        val docVsHeadDiff = memo { docVsHeadDiffFor(editorEntity) }

        // The map holds the remembered state object itself, so any reader of HoveredStatusLine
        // sees the same hovered line that GitGutter writes.
        val extensions: BoundedOpenMap<*, Any> = MutableBoundedOpenMap.from(persistentHashMapOf()).apply {
            set(HoveredStatusLine, hoveredStateLineNumberState)
        }.persistent()

        GutterExtender(
            blameWidth,
            extensions
        ) { visibleLines ->
            GitGutter(
                visibleLines = visibleLines,
                editorDataState = editorDataState,
                docVsHeadDiff = docVsHeadDiff,
                blame = blame,
                hoveredStateLineNumberState = hoveredStateLineNumberState,
                editorEntity = editorEntity,
                hasBlame = hasBlame,
                blameWidth = blameWidth,
                dateWidth = dateWidth,
                dates = dates,
                names = names,
            )
        }
    }
}
