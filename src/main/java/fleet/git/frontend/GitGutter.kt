/*
 * Draws the git parts of the editor gutter: coloured bars that mark added, modified, deleted and
 * conflicting lines, and the blame column with commit date and author. A diff provider creates one
 * hover `MutableState` per editor and puts it in the extender context under `HoveredStatusLine`.
 * `linePointerInput` writes that state, and `lineStatusRect` reads it to widen and brighten whole
 * chunks. Per-line status comes from a `DiffChunk` built by `buildDiffChunk`, and `lineStatus`
 * turns it into draw blocks from `lineStatusRect` and `fullLineStatusRect` on one Canvas per
 * visible line. For blame, labels are first measured by `shapeBlameLabels` on the dispatch thread,
 * then sized by `blameWidth`, then drawn by `blameInfo` and `BlameChunkDateAndAuthor`, with
 * `blameChunkColor` choosing a background alpha from the chunk's heat.
 */
package fleet.git.frontend

import andel.intervals.Interval
import andel.intervals.IntervalsQuery
import andel.lines.Interline
import andel.lines.Line
import andel.text.Text

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.noriaComposed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity

import fleet.common.document.EditorEntity
import fleet.compose.foundation.drawRRect
import fleet.compose.foundation.culling.layout.CullingLayout
import fleet.compose.theme.contrast
import fleet.compose.theme.density
import fleet.compose.theme.theme
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.util.ceil
import fleet.diff.frontend.ConflictMarkupEntity
import fleet.diff.frontend.DiffChunk
import fleet.diff.frontend.DiffInterline
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.GutterDiffLineStatus
import fleet.diff.frontend.GutterDiffLineType
import fleet.diff.frontend.HoveredStatusLine
import fleet.frontend.LocalPluginScope
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.editor.deleteLineStatusHeight
import fleet.frontend.ui.editor.lineStatusWidth
import fleet.frontend.ui.editor.lineStatusWidthWithoutHover
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.util.EnumSet
import fleet.util.fastutil.longs.LongOpenHashSet
import fleet.util.openmap.MutableBoundedOpenMap

import kotlinx.collections.immutable.persistentHashMapOf

import noria.NoriaContext
import noria.memo
import noria.model.CommonTrigger
import noria.model.editorScheme
import noria.ui.components.triggerToShortcut
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.gutterPadding
import noria.windowManagement.extensions.isDispatchThread
import noria.windowManagement.extensions.windowManager

/**
 * Returns a provider that builds a zero-width gutter extender for each editor; when no editor
 * entity can be found for the editor data, the provider yields null and the gutter gets nothing.
 * `excludeFragments` is passed through unchanged to the content.
 */
fun makeGutterExtenderProviderForDiff(
    documentDiff: DocumentDiff?,
    excludeFragments: Set<Long> = setOf()
): GutterExtenderProvider {
    return GutterExtenderProvider { editorData: State<EditorData> ->
        val editorEntity = memo { editorEntityFor(editorData) } ?: return@GutterExtenderProvider null

        // Remembered so the hover survives recomposition; null means no status bar is hovered.
        val hoveredStatusLineNumber = remember { mutableStateOf<Long?>(null) }
        // The same `MutableState` object goes into the context and into the content, so anything
        // reading `HoveredStatusLine` sees the hover that this gutter's pointer handlers write.
        val context = MutableBoundedOpenMap.from(persistentHashMapOf())
        context[HoveredStatusLine] = hoveredStatusLineNumber
        GutterExtender(
            0.dp,
            context.persistent(),
            gutterExtenderContent(
                editorData,
                documentDiff,
                excludeFragments,
                hoveredStatusLineNumber,
                editorEntity
            )
        )
    }
}

/**
 * Delegates each editor to `gitBlameGutterExtender`.
 */
fun GitBlameGutterExtenderProviderImpl(): GutterExtenderProvider = GutterExtenderProvider { editorData: State<EditorData> ->
    gitBlameGutterExtender(editorData)
}

/**
 * Builds per-line statuses for the inclusive line range from the right side of the diff. Without a
 * diff, every line from `fromLine` to `toLineInclusive` is reported as SAME. For example, 10..12
 * yields three SAME lines.
 */
internal fun buildDiffChunk(
    documentDiff: DocumentDiff?,
    fromLine: Long,
    toLineInclusive: Long,
    excludedFragments: Set<Long> = setOf(),
    conflictLines: LongOpenHashSet = LongOpenHashSet(),
): DiffChunk {
    return if (documentDiff != null)
        // The right side is evaluated against the document's current text and copied into a list
        // before the statuses are computed.
        fleet.diff.frontend.buildDiffChunk(
            documentDiff.diff.rightSide(documentDiff.document.text).toList(),
            fromLine, toLineInclusive, excludedFragments, conflictLines
        )
    else DiffChunk.same(fromLine, toLineInclusive)
}

/**
 * Measures each distinct label once and keys the results by label text, so chunks sharing a date
 * or author reuse one layout. A null chunk list gives an empty map.
 */
internal fun shapeBlameLabels(
    textStyle: TextStyle,
    blameChunks: Iterable<BlameChunk>?,
    getLabel: (BlameChunk) -> String,
    fontFamilyResolver: FontFamily.Resolver,
    density: Density,
): Map<String, TextLayoutResult> {
    val windowManager = windowManager()
    // Shaping is refused with an `IllegalArgumentException` unless the call runs on the window
    // manager's dispatch thread.
    if (!windowManager.isDispatchThread) throw IllegalArgumentException("Text shaping outside of the main thread is not safe")
    // The last argument is the measurer's cache size. With 0 the measurer keeps no cache of its
    // own, so the map below is the only deduplication.
    val textMeasurer = TextMeasurer(fontFamilyResolver, density, LayoutDirection.Ltr, 0)
    val result = mutableMapOf<String, TextLayoutResult>()
    blameChunks?.forEach { blameChunk ->
        val label = getLabel(blameChunk)
        if (!result.contains(label)) result[label] = textMeasurer.measure(label, textStyle)
    }
    return result
}

/**
 * Column widths come from the widest measured label, rounded up to whole pixels before conversion
 * to Dp. For example, a widest date of 40.3px at density 2 becomes 41px, which is 20.5dp.
 */
@Composable
internal fun NoriaContext.blameWidth(
    dates: Map<String, TextLayoutResult>,
    names: Map<String, TextLayoutResult>,
): Pair<Dp, Dp> {
    val dateWidth = with(density) {
        dates.values.map { result -> result.multiParagraph.width }.maxOrNull()
            ?.let { ceil(it).toDp() }
    } ?: 0.dp
    val authorWidth = with(density) {
        names.values.map { result -> result.multiParagraph.width }.maxOrNull()
            ?.let { ceil(it).toDp() }
    } ?: 0.dp
    // A non-empty date column adds an 8dp gap plus one gutter padding. An empty map keeps both
    // widths at 0dp, with no padding.
    val dateBlameWidth = if (dateWidth > 0.dp) dateWidth + 8.dp + gutterPadding else dateWidth
    val authorBlameWidth = if (authorWidth > 0.dp) authorWidth + gutterPadding * 2 else authorWidth
    return dateBlameWidth to authorBlameWidth
}

/**
 * Lays out one blame row of width `blameWidth` for a visible line. A diff status colour on the
 * line decides whether the row is interactive, and only the row flagged `first` draws the chunk's
 * date and author.
 */
@Composable
internal fun NoriaContext.blameInfo(
    line: GutterExtender.VisibleLine,
    editorData: EditorData,
    documentDiff: DocumentDiff?,
    current: Interval<Long, HeatedBlameChunk>?,
    statusChunk: DiffChunk?,
    blameWidth: Dp,
    dateWidth: Dp,
    first: Boolean,
    dates: Map<String, TextLayoutResult>,
    names: Map<String, TextLayoutResult>,
    blame: GitBlameEntity,
) {
    val lineNumber = line.text.lineNumber
    val status = statusChunk?.getStatus(lineNumber)
    // The colour itself is not drawn here; only whether it is null matters below.
    val statusColor = when (status?.type) {
        GutterDiffLineType.ADDED -> theme
            .textAttrs(editorScheme.diffAdded).backgroundColor
        GutterDiffLineType.MODIFIED -> theme
            .textAttrs(editorScheme.diffModified).backgroundColor
        GutterDiffLineType.DELETED -> theme
            .textAttrs(editorScheme.diffDeleted).backgroundColor
        GutterDiffLineType.CONFLICT,
        GutterDiffLineType.SAME,
        null -> null
    }
    val isDeletedLine = status?.type == GutterDiffLineType.DELETED
    val nextStatus = statusChunk?.getStatus(lineNumber + 1)
    val deletedLineNextLine = nextStatus?.type == GutterDiffLineType.DELETED

    val pluginScope = LocalPluginScope.current
    val windowEntity = LocalWindowEntity.current
    val widthModifier = Modifier.width(blameWidth)
    // Only lines with a blame chunk that aren't covered by a diff color get tooltip, click and menu
    val rowModifier = if (current != null && (statusColor == null || isDeletedLine)) {
        // The commit recorded as responsible for this chunk; the tooltip, the click and both menu
        // actions all use it.
        val commit = current.data.guilty
        widthModifier
            .tooltip {
                Column {
                    blameTooltipContent(commit)
                }
            }
            .clickable {
                blameClickHandler(blame, commit, pluginScope, windowEntity)
            }
            .menu {
                listOf(
                    MenuItem.Action(
                        "Close Git Blame",
                        shortcut = triggerToShortcut(CommonTrigger.Cancel),
                    ) {
                        // Ends the whole blame session for this blame entity, not just this row.
                        pluginScope.finishBlameSession(blame)
                    },
                    MenuItem.Action("Show Diff") {
                        blameClickHandler(blame, commit, pluginScope, windowEntity)
                    }
                )
            }
    } else widthModifier
    Row(rowModifier) {
        Box(propagateMinConstraints = true) {
            // Only the first line of a chunk draws labels, so a multi-line chunk shows its date
            // and author once.
            if (current != null && first) {
                BlameChunkDateAndAuthor(
                    current.data,
                    dates,
                    names,
                    dateWidth,
                    line.topHalfLeading,
                    line.digitBaseline,
                    first,
                )
            }
        }
    }
}

/**
 * Runs as a saga tied to the blame's repository. It reuses an already known commit when its
 * parents are loaded, and otherwise loads it through git. When no commit is obtained, it stops
 * without navigating.
 */
internal fun blameClickHandler(
    blame: GitBlameEntity,
    commit: BlameChunk,
    pluginScope: PluginScope,
    windowEntity: WindowEntity,
) {
    pluginScope.saga(arrayOf<Entity>(blame.repository), "open commit from blame") {
        val existing = findCommit(blame.repository, commit.commit)
        val blameCommit = if (existing?.parentsLoaded == true) existing
        else withGitOrNotification(blame.repository, "open commit") { git ->
            with(git) { loadBlameCommit(blame, commit) }
        }
        when (blameCommit) {
            null -> return@saga
            else -> {
                // The history tab opens first without focus, highlighting the commit. The commit
                // tab opened next takes the focus.
                navigate(
                    gitHistoryTabTypeId,
                    GitHistoryTabLocation.Repository(
                        repository = blameCommit.repository.worktree,
                        highlight = blameCommit.asRef(),
                    ), ShowOpts(asTabIfAlreadyExists = true, requestFocus = false, window = windowEntity),
                )
                showCommitTab(
                    commit = blameCommit,
                    fileAddress = blame.fileAddress,
                    opts = ShowOpts(
                        requestFocus = true,
                        window = windowEntity,
                    ),
                )
            }
        }
    }
}

/**
 * Draws the date (only when `lastLine` is true) and the author name into a layout that fills the
 * maximum constraints. Labels missing from the maps are skipped.
 */
@Composable
internal fun NoriaContext.BlameChunkDateAndAuthor(
    blameChunk: HeatedBlameChunk,
    dates: Map<String, TextLayoutResult>,
    names: Map<String, TextLayoutResult>,
    dateBlameWidth: Dp,
    topHalfLeading: Dp,
    baseline: Dp,
    lastLine: Boolean,
    modifier: Modifier = Modifier
) {
    val annotationColor = theme[ThemeKeys.textTertiary].applyAlpha(contrast)
    // Paddings are rounded to whole pixels so the text starts on pixel boundaries.
    val datePadding = with(density) { 8.dp.roundToPx().toFloat() }
    val authorPadding = with(density) { gutterPadding.roundToPx().toFloat() }

    CullingLayout(modifier) { constraints ->
        layout(constraints.maxWidth, constraints.maxHeight) {
            if (lastLine) {
                val startDate = dates[blameChunk.guilty.commitDate]
                if (startDate != null) {
                    // The label's first baseline is aligned to the line's baseline. For example,
                    // topHalfLeading 2dp plus baseline 12dp at density 2 is 28px, so a label with
                    // firstBaseline 24px is drawn at y = 4px.
                    drawText(startDate, annotationColor, topLeft = Offset(datePadding, (topHalfLeading + baseline).toPx() - startDate.firstBaseline))
                }
            }
            val startAuthor = names[blameChunk.guilty.authorShort]
            if (startAuthor != null)
                // The author starts after the date column plus one gutter padding, so its x
                // position depends on `dateBlameWidth` computed by `blameWidth`.
                drawText(startAuthor, annotationColor, topLeft = Offset(dateBlameWidth.toPx() + authorPadding, (topHalfLeading + baseline).toPx() - startAuthor.firstBaseline))
        }
    }
}

/**
 * Renders the status bar for one visible line as a Canvas and attaches the pointer handling that
 * sets hover and opens the diff.
 */
@Composable
internal fun NoriaContext.lineStatus(
    line: GutterExtender.VisibleLine,
    hoveredStatusLineNumber: MutableState<Long?>,
    documentDiff: DocumentDiff?,
    lineStatuses: DiffChunk,
    effectiveLineStatusColor: Color?,
    editorEntity: EditorEntity,
    interlines: IntervalsQuery<Long, Interline>,
    text: Text,
) {
    val lineNumber = line.text.lineNumber

    //we want to hover next line for SAME line, which is below DELETED line
    val status = lineStatuses.getStatus(lineNumber).type
    val nextLineStatus = lineStatuses.getStatus(lineNumber + 1).type
    // Changed lines react as themselves. A SAME or CONFLICT line above a DELETED line reacts as
    // that next line, because the deleted marker is drawn at this line's bottom edge and must
    // hover and click with the same line number that `lineStatusRect` checks.
    val lineStatusModifier = when (status) {
        GutterDiffLineType.ADDED,
        GutterDiffLineType.MODIFIED,
        GutterDiffLineType.DELETED -> Modifier
            .linePointerInput(documentDiff, editorEntity, hoveredStatusLineNumber, lineNumber, true)
        GutterDiffLineType.CONFLICT, GutterDiffLineType.SAME ->
            if (nextLineStatus == GutterDiffLineType.DELETED) {
                Modifier.linePointerInput(
                    documentDiff,
                    editorEntity,
                    hoveredStatusLineNumber,
                    lineNumber + 1, true
                )
            }
            else Modifier
    }

    // Takes the first right-side diff fragment starting at this visual row, keeps it only if it
    // ends inside the row, and looks for a diff interline over its range. Finding one means an
    // inline diff is open below the change, which changes the bar's rounding.
    val diffInterline = documentDiff?.diff
        ?.queryRight(line.layout.from, text)
        ?.takeWhile { it.endOffsetExcluding <= line.layout.to }
        ?.firstOrNull()
        ?.let { fragment ->
            interlines.query(fragment.startOffset, fragment.endOffsetExcluding).firstOrNull { it.data is DiffInterline }
        }
    val isDiffInterlineOpened = diffInterline != null
    val lineStatusesRects = lineStatusRect(line, lineStatuses, effectiveLineStatusColor, interlines, text, hoveredStatusLineNumber, isDiffInterlineOpened)
    // The Canvas always has the hovered width, so the pointer area does not shrink while the bar
    // is narrow.
    Canvas(lineStatusModifier.size(lineStatusWidth, line.metrics.totalHeight)) {
        // Each block was built with its own offset from the row's top; translating before calling
        // it lets blocks draw at their local origin.
        for ((dpOffset, block) in lineStatusesRects) {
            val offset = dpOffset.toOffset()
            translate(offset.x, offset.y) {
                block(this)
            }
        }
    }
}

/**
 * Builds the main bar for one visual line and returns its top offset and a draw block. The bar's
 * height is the line's total height minus any trimmed interline space. For example, 20dp with 2dp
 * removed above and 3dp below gives a 15dp bar at offset 2dp.
 */
@Composable
internal fun NoriaContext.fullLineStatusRect(
    lineStatus: GutterExtender.VisibleLine,
    gutterDiffLineStatus: GutterDiffLineStatus,
    hovered: Boolean,
    text: Text,
    interlines: IntervalsQuery<Long, Interline>,
    color: Color,
): Pair<DpOffset, DrawScope.() -> Unit> {
    // Space above is trimmed only for a chunk that is both first and last, that is, a single-line
    // chunk.
    val removeAbove = gutterDiffLineStatus.isFirstLine && gutterDiffLineStatus.isLastLine
    // On a chunk's last line, space below is trimmed unless a diff interline sits at the line's
    // start, or at the end of the text when the line number equals the line count; with an open
    // interline, the bar runs down into it.
    val removeBelow = if (gutterDiffLineStatus.isLastLine)
        (if (lineStatus.text.lineNumber == text.lineCount) text.charCount else lineStatus.text.fromChar).let {
            interlines.query(it, it).none { it.data is DiffInterline }
        }
    else false


    val topOffset = if (removeAbove) lineStatus.metrics.interlineHeightAbove else 0.dp
    val bottomDisplacement = if (removeBelow) lineStatus.metrics.interlineHeightBelow else 0.dp
    val height = lineStatus.metrics.totalHeight - topOffset - bottomDisplacement

    val width by animatedGutterWidth(hovered)


    // `isDiffInterlineOpened` was copied into the status by `lineStatusRect`, so the rounding
    // takes it into account.
    val rounding = roundingStyleFor(gutterDiffLineStatus)
    val lineStatusRect: DrawScope.() -> Unit = {
        drawGitLineStatus(
            rounding,
            color,
            size = Size(width.toPx(), height.toPx())
        )
    }
    return DpOffset(0.dp, topOffset) to lineStatusRect
}

/**
 * A deleted marker at the top of a line rounds its lower end, and the one at the bottom of the
 * line above rounds its upper end. The two halves meet at the line boundary with flat sides.
 */
private fun deleteRoundingStyleTop() = EnumSet.of(GitLineStatusRounding.Bottom)
private fun deleteRoundingStyleBottom() = EnumSet.of(GitLineStatusRounding.Top)

/**
 * Chooses rounded ends by the line's position in its chunk. A MODIFIED chunk with an open diff
 * interline keeps its last line square, so the bar joins the interline; a single-line chunk in
 * that case rounds only the top.
 */
private fun roundingStyleFor(gutterDiffLineStatus: GutterDiffLineStatus) = when {
    gutterDiffLineStatus.isFirstLine && gutterDiffLineStatus.isLastLine ->
        if (gutterDiffLineStatus.isDiffInterlineOpened && gutterDiffLineStatus.type == GutterDiffLineType.MODIFIED) EnumSet.of(GitLineStatusRounding.Top)
        else EnumSet.of(GitLineStatusRounding.Top, GitLineStatusRounding.Bottom)
    gutterDiffLineStatus.isFirstLine -> EnumSet.of(GitLineStatusRounding.Top)
    gutterDiffLineStatus.isLastLine ->
        if (gutterDiffLineStatus.isDiffInterlineOpened && gutterDiffLineStatus.type == GutterDiffLineType.MODIFIED) EnumSet.noneOf<GitLineStatusRounding>()
        else EnumSet.of(GitLineStatusRounding.Bottom)
    else -> EnumSet.noneOf<GitLineStatusRounding>()
}

/**
 * Which ends of a status bar get rounded corners.
 */
enum class GitLineStatusRounding {
    Top, Bottom
}

/**
 * The corner radius is half the width, so a rounded end is a semicircle. For example, a 4px-wide
 * bar gets a 2px radius.
 */
internal fun DrawScope.drawGitLineStatus(
    rounding: EnumSet<GitLineStatusRounding>,
    color: Color, size: Size, topLeft: Offset = Offset.Zero
) {
    val cornerRadius = size.width / 2
    drawContext.canvas.drawRRect(
        Rect(topLeft, size),
        color,
        topStart = if (GitLineStatusRounding.Top in rounding) cornerRadius else 0f,
        topEnd = if (GitLineStatusRounding.Top in rounding) cornerRadius else 0f,
        bottomStart = if (GitLineStatusRounding.Bottom in rounding) cornerRadius else 0f,
        bottomEnd = if (GitLineStatusRounding.Bottom in rounding) cornerRadius else 0f,
    )
}

/**
 * Collects up to three draw blocks for a visual line: the full-height bar, a deleted marker at its
 * top, and a deleted marker at its bottom.
 */
@Composable
private fun NoriaContext.lineStatusRect(
    lineStatus: GutterExtender.VisibleLine,
    lineStatuses: DiffChunk,
    effectiveLineStatusColor: Color?,
    interlines: IntervalsQuery<Long, Interline>,
    text: Text,
    hoveredStatusLineNumber: State<Long?>,
    isDiffInterlineOpened: Boolean
): List<Pair<DpOffset, DrawScope.() -> Unit>> {
    val lineNumber = lineStatus.text.lineNumber
    val gutterDiffLineStatus = lineStatuses.getStatus(lineNumber).copy(isDiffInterlineOpened = isDiffInterlineOpened)
    val result = mutableListOf<Pair<DpOffset, DrawScope.() -> Unit>>()
    // SAME and DELETED lines get a full bar only when an override colour is given; DELETED lines
    // are otherwise shown just by the markers.
    if (gutterDiffLineStatus.type !in setOf(
            GutterDiffLineType.SAME,
            GutterDiffLineType.DELETED
        ) || effectiveLineStatusColor != null
    ) {
        // A hovered line brightens every changed line that `checkInOneRange` places in the same
        // range as it, so a whole chunk widens together.
        val hovered =
            gutterDiffLineStatus.type !in setOf(GutterDiffLineType.SAME, GutterDiffLineType.DELETED)
                    && hoveredStatusLineNumber.value?.let { lineStatuses.checkInOneRange(lineNumber, it) } == true
        val lineStatusColor = getLineStatusColor(gutterDiffLineStatus.type, effectiveLineStatusColor, hovered)
        result.add(fullLineStatusRect(lineStatus, gutterDiffLineStatus, hovered, text, interlines, lineStatusColor))
    }

    // Only the first visual row of a wrapped line gets the top marker.
    if (lineStatus.layout.from == lineStatus.text.fromChar && gutterDiffLineStatus.type == GutterDiffLineType.DELETED) {
        // Deleted markers compare the exact hovered number, matching the line number that
        // `lineStatus` passes to `linePointerInput`.
        val hover = hoveredStatusLineNumber.value == lineNumber
        val color = getLineStatusColor(GutterDiffLineType.DELETED, null, hover)
        val rounding = deleteRoundingStyleTop()
        val width by animatedGutterWidth(hover)

        val deletedTop: DrawScope.() -> Unit = {
            drawGitLineStatus(rounding, color, Size(width.toPx(), deleteLineStatusHeight.toPx()))
        }
        result.add(DpOffset.Zero to deletedTop)
    }

    // Only the last visual row, ending at the separator, gets the bottom marker for a following
    // DELETED line. It sits `deleteLineStatusHeight` above the row's bottom.
    if (lineStatus.layout.to == lineStatus.text.toCharIncludingSeparator && lineStatuses.getStatus(lineNumber + 1).type == GutterDiffLineType.DELETED) {
        val hover = hoveredStatusLineNumber.value == lineNumber + 1
        val color = getLineStatusColor(GutterDiffLineType.DELETED, null, hover)
        val width by animatedGutterWidth(hover)
        val rounding = deleteRoundingStyleBottom()

        val deletedBottom: DrawScope.() -> Unit = {
            drawGitLineStatus(rounding, color, Size(width.toPx(), deleteLineStatusHeight.toPx()))
        }
        result.add(DpOffset(0.dp, lineStatus.metrics.totalHeight - deleteLineStatusHeight) to deletedBottom)
    }
    return result
}

/**
 * Animates between the narrow and the hovered width over 50ms.
 */
@Composable
private fun NoriaContext.animatedGutterWidth(hover: Boolean): State<Dp> =
    animateDpAsState(
        if (hover) lineStatusWidth else lineStatusWidthWithoutHover,
        animationSpec = tween(50)
    )

/**
 * Hover selects the active theme variant for ADDED, MODIFIED and DELETED lines, while conflicts
 * use a single colour. The override colour is used only for SAME lines, and a SAME line without
 * one throws; `lineStatusRect` reaches this only with an override set.
 */
@Composable
internal fun NoriaContext.getLineStatusColor(
    type: GutterDiffLineType,
    effectiveLineStatusColor: Color?,
    hover: Boolean
): Color = when (type) {
    GutterDiffLineType.ADDED ->
        if (hover) theme[ThemeKeys.gitDiffBackgroundAdded] else theme[ThemeKeys.gitDiffBackgroundAddedInactive]
    GutterDiffLineType.MODIFIED ->
        if (hover) theme[ThemeKeys.gitDiffBackgroundModified] else theme[ThemeKeys.gitDiffBackgroundModifiedInactive]
    GutterDiffLineType.DELETED ->
        if (hover) theme[ThemeKeys.gitDiffBackgroundDeleted] else theme[ThemeKeys.gitDiffBackgroundDeletedInactive]
    GutterDiffLineType.CONFLICT ->
        theme[ThemeKeys.gitDiffBackgroundConflict]
    GutterDiffLineType.SAME ->
        effectiveLineStatusColor ?: error("Unreachable")
}

/**
 * On click, when a diff is present, opens or reuses the diff tab at the matching line and, if
 * `revertible`, launches a second window-bound task. Enter and Exit events keep the shared hover
 * state.
 */
internal fun Modifier.linePointerInput(
    diff: DocumentDiff?,
    editorEntity: EditorEntity,
    hoveredStatusLineNumber: MutableState<Long?>,
    lineNumber: Long,
    revertible: Boolean
) =
    noriaComposed { ctx ->
        with(ctx) {
            val pluginScope = LocalPluginScope.current
            Modifier.onClick {
                when {
                    diff != null -> pluginScope.launchAndStoreUntilWindowClose(editorEntity.window) {
                        // Uses the original-side line, and falls back to the current line when
                        // there is no original counterpart.
                        val targetLine = diff.diff.getOriginalLine(lineNumber.toInt()) ?: diff.diff.getCurrentLine(lineNumber.toInt())
                        val isReverseColumns = diff.isReverseColumns()
                        // The label of the revert depends on the diff's column order.
                        val verb = if (isReverseColumns) "to HEAD" else "from index"
                        openOrReuseCurrentDiffTab(diff.thisSideAnchor()!!, line = targetLine)

                        if (revertible)
                            pluginScope.launchAndStoreUntilWindowClose(editorEntity.window) {
                                takeFirstDocumentChange(diff) {
                                    // The left side is rebuilt as one text using the line ending
                                    // of its last line. The revert covers the single line found by
                                    // subtracting `currentLineOffset` from the clicked line.
                                    val linesCount = diff.diff.leftSide(diff.document.text).size
                                    val lastLine = diff.diff.leftSide(diff.document.text).last()
                                    revert(
                                        Selection(
                                            Slice(
                                                diff.diff.printLeftSideRangeSlices(
                                                    0,
                                                    linesCount,
                                                    diff.document.text.useLineEndingsIn(lastLine.line.lineEnding)
                                                )
                                            )
                                        ),
                                        lineNumber.toInt() - diff.diff.currentLineOffset(lineNumber.toInt()),
                                        lineNumber.toInt() - diff.diff.currentLineOffset(lineNumber.toInt()) + 1,
                                        verb
                                    )
                                }
                            }
                    }
                }
            }
                .pointerHoverIcon(PointerIcon.Hand)
                .onPointerEvent(PointerEventType.Enter, onEvent = {
                    hoveredStatusLineNumber.value = lineNumber
                })
                .onPointerEvent(PointerEventType.Exit, onEvent = {
                    if (hoveredStatusLineNumber.value == lineNumber) hoveredStatusLineNumber.value = null
                })
        }
    }

/**
 * Maps a chunk's heat to an alpha on the blame colour, using coldness = totalChains - heat. With
 * no chains the colour is returned unchanged. With fewer than five chains, alpha rises linearly
 * from 0.25: totalChains 4 and heat 4 give 0.25.
 */
@Composable
internal fun NoriaContext.blameChunkColor(heat: Int, totalChains: Int): Color {
    val coldness = totalChains - heat
    val highPriorityCommits = 5
    val highPriorityMin = 0.5f
    val lowPriorityMin = 0.25f
    val effectiveColor = theme[ThemeKeys.gitDiffBackgroundBlame]
    if (totalChains == 0) return effectiveColor
    if (totalChains < highPriorityCommits) {
        return effectiveColor.applyAlpha(lowPriorityMin + (1 - lowPriorityMin) * coldness / totalChains)
    }
    // the most recent commits get the upper part of the alpha range, the older ones share the lower part
    val lowPriorityCommits = totalChains - highPriorityCommits
    // With 10 chains, heat 2 gives coldness 8 ≥ 5, so the alpha is 0.5 + 0.5 × 3 / 5 = 0.8.
    if (coldness >= lowPriorityCommits) {
        return effectiveColor.applyAlpha(
            highPriorityMin + (1 - highPriorityMin) * (coldness - lowPriorityCommits) / highPriorityCommits
        )
    }
    // With 10 chains, heat 8 gives coldness 2, so the alpha is 0.25 + 0.25 × 2 / 5 = 0.35.
    return effectiveColor.applyAlpha(
        lowPriorityMin + (highPriorityMin - lowPriorityMin) * coldness / lowPriorityCommits
    )
}

/**
 * Collects the indices of visible lines whose start offset falls inside a conflict interval. Null
 * conflicts give an empty set.
 */
internal fun conflictLines(conflicts: ConflictMarkupEntity?, visibleLines: List<Line>): LongOpenHashSet {
    return LongOpenHashSet(
        visibleLines
            .mapNotNull { if (conflicts?.intervals?.query(it.from, it.from)?.firstOrNull() != null) it.lineIdx else null }
    )
}
