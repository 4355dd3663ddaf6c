/*
 * Composable parts of the git diff tab, plus the code that stages or unstages one diff fragment.
 * gitDiffView counts the file changes and merges them with loaded amend-state deltas before
 * passing everything to its content. A gutter checkbox click runs stagedGutterClick, which first
 * records a speculative fragment state on the diff entity. It then either toggles the whole file
 * or builds a new index text and writes it through setIndexContent. Finally it waits for a
 * recomputed diff to drop that state, or removes the state itself after the timeout.
 * setIndexContent runs git hash-object, ls-files and update-index in that order, because the last
 * call needs the blob id and mode from the first two.
 */
package fleet.git.frontend

import andel.editor.substring
import andel.operation.Operation
import andel.text.MutableTextView
import andel.text.Text
import andel.text.TextRange
import andel.text.replaceOperation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.components.checkbox.TriStateCheckbox
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.path
import fleet.frontend.ui.components.StatusBar
import fleet.git.common.GitBinary
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.waitFor

import fleet.util.openmap.BoundedOpenMap

import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

import noria.NoriaContext
import noria.ui.components.editor.EditorData
import noria.ui.core.boundary

/**
 * Wraps plaqueContent in its own boundary and lays its parts out in one vertically centred row
 * with 12dp gaps.
 */
@Composable
internal fun NoriaContext.plaque(
    pluginScope: PluginScope,
    delta: GitDelta,
    fileStatus: FileStatusEntity?,
    conflictsCount: Int,
    colors: DeltaPlaqueTextColors,
) = boundary {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        plaqueContent(pluginScope, fileStatus, conflictsCount, colors, delta)
    }
}

@Composable
fun NoriaContext.gitDiffView(pluginScope: PluginScope, tab: GitDiffTabEntity) {
    val changes = changes()

    // One pass gives all three counts, and any state other than Unchecked counts as staged. For
    // example, Checked, Partial and an Unchecked conflict give (2, 3, 1).
    val (staged, total, conflicts) = changes.fold(Triple(0, 0, 0)) { (accStaged, accTotal, accConflicts), next ->
        val isStaged = next.toCheckboxState() != CheckboxState.Unchecked
        val conflictCount = if (next.toSimpleStatus() == GitFileStatus.Conflict) 1 else 0
        Triple(accStaged + (if (isStaged) 1 else 0), accTotal + 1, accConflicts + conflictCount)
    }

    // Filled as a side effect of the map below. If two changes share an address, the later one
    // wins here, but each still gets its own delta.
    val changesByFileAddress: HashMap<FileAddress, FileStatusEntity> = hashMapOf()
    val changedDeltas: List<GitChangesDelta> = changes.map {
        changesByFileAddress[it.address] = it
        GitChangesDelta(changes = it)
    }

    // Only loaded amend states are kept, keyed by worktree, so a later state replaces an earlier
    // one for the same worktree.
    val amendStates = GitAmendState.all()
      .filter { it.isLoaded() }
      .associateBy { it.repository.worktree }

    // Amended changes whose path already has a working change are dropped, so each file appears
    // only once in the list.
    val amendedDeltas: List<GitDelta> = amendStates.values
      .flatMap { it.changes }
      .filter { !changesByFileAddress.containsKey(it.path) }

    // single() needs exactly one settings entity, and the !! throws if it has no commit settings.
    val settings: CommitSettings = ChangesViewSettingsEntity.single().commitSettings!!

    // remember keeps one FocusRequester across recompositions, so the focus-on-enter modifier and
    // the content target the same requester.
    val diffFocusRequester: FocusRequester = remember { FocusRequester() }

    val gitDiffViewFocusModifier = Modifier
      .fillMaxWidth()
      .defaultFocusOnEnter(diffFocusRequester)

    Column(modifier = gitDiffViewFocusModifier, focusable = true) {
        gitDiffViewContent(
            pluginScope,
            changes,
            changesByFileAddress,
            tab,
            settings,
            amendStates,
            changedDeltas,
            amendedDeltas,
            diffFocusRequester,
            staged,
            total,
            conflicts,
        )
    }
}

@Composable
fun NoriaContext.gitDiffStatusBar(focused: DeltasViewFocusState?) {
    StatusBar {
        // The status bar data source depends on what has focus. An editor entity that no longer
        // exists yields no cell, which leaves the bar empty.
        val cell = when (focused) {
            is DeltasViewFocusState.Delta -> rememberCell { statusBarData(focused) }
            is DeltasViewFocusState.Editor -> focused.editor.takeIfExists()?.let { editor ->
                rememberCell { statusBarData(editor) }
            }
            null -> null
        }

        // Content is drawn only when a cell exists; CellConsumer renders whatever data the cell
        // holds.
        cell?.let { CellConsumer(it) { data -> statusBarDataContent(data) } }
    }
}

@Composable
internal fun NoriaContext.MaybeCheckbox(
    pluginScope: PluginScope,
    state: CheckboxState?,
    enabled: Boolean,
    changes: List<FileStatusEntity>,
) {
    // A null state draws nothing. The click passes the state captured at render time to the saga.
    state?.let {
        TriStateCheckbox(
            state = it,
            onClick = {
                pluginScope.saga {
                    maybeCheckboxSaga(changes, state)
                }
            },
            enabled = enabled,
        )
    }
}

@Composable
fun NoriaContext.renderEmptyDiffInterline(interline: EmptyDiffInterline,
                                          meta: BoundedOpenMap<EditorData, Any>) {
    val color = getTheme(this).get(ThemeKeys.gitDiffBackgroundModified)

    // Draws a horizontal line along the top edge of the canvas in the modified-diff colour, with
    // the interline height in pixels as its stroke width.
    Canvas(modifier = Modifier.fillMaxSize()) {
        with(drawContext.canvas) {
            drawLine(Offset.Zero, Offset(size.width, 0f), Paint().also {
                it.color = color
                it.style = PaintingStyle.Stroke
                it.strokeWidth = EmptyDiffInterline.height.toPx()
            })
        }
    }
}

@Composable
fun NoriaContext.renderStagedGutterWidget(pluginScope: PluginScope, widget: StageGutterWidget) {
    // Any pending speculative fragment disables every gutter checkbox of this diff, as does a busy
    // file status.
    val hasSpeculativeStagedFragment = !widget.diff.speculativeFragmentsState.isEmpty()
    withTooltip("Add") {
        TriStateCheckbox(widget.checkboxState,
                         onClick = { stagedGutterClick(widget, pluginScope) },
                         enabled = !widget.gitStatus.busy && !hasSpeculativeStagedFragment)
    }
}

// Combined checkbox state of a file once one of its fragments takes a new state.
private fun getNewFileStatusState(
    fragmentsState: Map<Long, CheckboxState>,
    fragmentId: Long,
    newFragmentState: CheckboxState,
): CheckboxState {
    // Works on a copy, so the widget's map stays unchanged. With {1: Checked, 2: Unchecked} and
    // fragment 2 set to Checked the result is Checked; setting fragment 1 to Unchecked instead
    // gives Unchecked.
    val newFragmentsState = HashMap(fragmentsState)
    newFragmentsState[fragmentId] = newFragmentState
    return when {
        newFragmentsState.all { it.value == CheckboxState.Checked } -> CheckboxState.Checked
        newFragmentsState.all { it.value == CheckboxState.Unchecked } -> CheckboxState.Unchecked
        else -> CheckboxState.Partial
    }
}

// Copies the text at rangeFrom of textFrom over rangeTo of textTo.
private fun replace(textFrom: Text, rangeFrom: TextRange, textTo: Text, rangeTo: TextRange): Text {
    val replacement = textFrom.substring(rangeFrom)
    // The edit covers rangeTo's offsets converted to Int, and the result is read back from a
    // mutable view of textTo.
    val op: Operation = textTo.view().replaceOperation(rangeTo.start.toInt(), rangeTo.end.toInt(), replacement)
    val view: MutableTextView = textTo.mutableView().apply { edit(op) }
    return view.text()
}

/** How long a fragment's speculative state waits for the diff of the new index at most. */
private val SPECULATIVE_STATE_TIMEOUT = 3.seconds

/**
 * Stages or unstages one fragment from its gutter checkbox. When the click leaves every fragment of
 * the file in one state, the whole file is staged or unstaged; otherwise the index gets the staged
 * text with this fragment taken from the working copy (staging) or from HEAD (unstaging). Until git
 * is done and the diff is read again the fragment shows its new state speculatively, which also keeps
 * further clicks off.
 */
internal fun stagedGutterClick(widget: StageGutterWidget, pluginScope: PluginScope) {
    // Only a new Checked state means staging; both Unchecked and Partial count as unstaging.
    val newState = widget.checkboxState.toggle()
    val stage = newState == CheckboxState.Checked
    val file = widget.gitStatus
    val diff = widget.diff
    pluginScope.saga(arrayOf<Entity>(file, diff), "stage fragment") {
        change {
            // This is committed in its own change before any git work, so the new state shows and
            // the gutter is disabled at once.
            diff[GitDocumentDiff.speculativeFragmentsStateAttr] = diff.speculativeFragmentsState + (widget.fragmentId to newState)
        }
        try {
            // When this click makes every fragment the same state, for example the last unchecked
            // fragment being checked, the whole file is toggled instead of one fragment.
            when (getNewFileStatusState(widget.fragmentsState, widget.fragmentId, newState)) {
                CheckboxState.Checked -> toggleStatus(listOf(file), true)
                CheckboxState.Unchecked -> toggleStatus(listOf(file), false)
                else -> {
                    // Without a staged diff the index holds HEAD's text when the fragment is
                    // unstaged, and the working copy's when it is staged.
                    val stagedText = widget.stagedText
                    // Whether a staged text exists decides the base text and ranges. For example,
                    // staging with no staged text takes HEAD's text with headRange replaced by the
                    // working copy's matching range.
                    val indexText = when {
                        stagedText == null && stage -> replace(widget.workingCopyText, widget.headWorkingCopyRange, widget.headText, widget.headRange)
                        stagedText == null -> replace(widget.headText, widget.headRange, widget.workingCopyText, widget.headWorkingCopyRange)
                        stage -> replace(widget.workingCopyText, widget.stagedWorkingCopyRange, stagedText, widget.stagedRangeAsLeft)
                        else -> replace(widget.headText, widget.headRange, stagedText, widget.stagedRangeAsLeft)
                    }
                    // The label passed along names the direction of the change.
                    withGitOrNotification(file.repo, if (stage) "stage the change" else "unstage the change") { git ->
                        setIndexContent(git, file, indexText)
                    }
                }
            }
        }
        finally {
            // NonCancellable lets the cleanup run even when the saga is cancelled or the git step
            // throws.
            withContext(NonCancellable) {
                // the speculative state stays until the diff is computed again from the new index (which
                // resets it), so that no click acts on the states from before this one
                withTimeoutOrNull(SPECULATIVE_STATE_TIMEOUT) { waitFor { !diff.exists() || widget.fragmentId !in diff.speculativeFragmentsState } }
                change {
                    // The diff may have been deleted meanwhile. Removing only this key keeps other
                    // fragments' pending states.
                    if (diff.exists()) {
                        diff[GitDocumentDiff.speculativeFragmentsStateAttr] = diff.speculativeFragmentsState - widget.fragmentId
                    }
                }
            }
        }
    }
}

/**
 * Writes [text] as the staged content of [file]: a new blob (filtered as the file's path asks),
 * put into the index with the file's current mode (100644 for a file not in the index yet).
 */
private suspend fun setIndexContent(git: GitBinary, file: FileStatusEntity, text: Text) {
    val worktree = file.repo.worktree
    // Git expects the path relative to the worktree, joined with forward slashes.
    val path = file.address.path.relativeSegmentsTo(worktree.path).joinToString("/")
    val temp = withContext(Dispatchers.IO) {
        // Files.writeString writes UTF-8 by default, and this happens off the caller's thread on
        // the IO dispatcher.
        Files.createTempFile("git-index-", ".tmp").also { Files.writeString(it, text.toString()) }
    }
    try {
        // The -w flag stores the blob, and --path applies the filters configured for that path.
        // single() throws unless git prints exactly one line, the object id.
        val blob = git.exec("hash-object", listOf("-w", "--path", path, "--", temp.toString()), worktree)
            .throwIfNonZero().outputLines().single()
        // An ls-files -s line starts with the mode followed by a space. No line means the path is
        // not in the index yet.
        val mode = git.exec("ls-files", listOf("-s", "--", path), worktree)
            .throwIfNonZero().outputLines().firstOrNull()?.substringBefore(' ') ?: "100644"
        // --add allows a path that is new to the index, and the cacheinfo triple sets its mode,
        // blob and path.
        git.exec("update-index", listOf("--add", "--cacheinfo", "$mode,$blob,$path"), worktree).throwIfNonZero()
    }
    finally {
        // The temp file is deleted on success, failure or cancellation alike.
        withContext(Dispatchers.IO + NonCancellable) { Files.deleteIfExists(temp) }
    }
}
