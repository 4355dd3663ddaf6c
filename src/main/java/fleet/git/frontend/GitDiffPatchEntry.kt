/*
 * Builds the diff patch entry for a changed file in the Git commit view, along with the staging
 * data attached to it. buildGitDiffPatchEntry looks up a DiffPair for the file and the current
 * diff type. If none exists, it launches createDiff once and returns null; createDiff makes an
 * unloaded pair inside a change transaction. The StageGutterWidget properties map a widget's
 * fragment id to text ranges on the head, staged and working-copy sides. The interval helpers turn
 * diff fragments into gutter-widget and interline intervals, and getStageCheckboxesState derives a
 * checkbox state for each fragment.
 */
package fleet.git.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.intervals.IntervalsQuery
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.text.Text
import andel.text.TextRange

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.compose.theme.launchOnce
import fleet.compose.theme.theme
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.diff.frontend.DiffFragmentInterline
import fleet.diff.frontend.DiffSideEditorWithReader
import fleet.diff.frontend.PatchEntry
import fleet.diff.frontend.maybeEditorForDiff
import fleet.diff.frontend.modifiedInterline
import fleet.diff.frontend.patchEntry
import fleet.diff.frontend.path
import fleet.frontend.editor.EditorLayoutEntity
import fleet.git.protocol.GitFileStatus
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.util.incrementAndGet

import noria.NoriaContext
import noria.model.editorScheme
import noria.ui.components.editor.editorLineHeight

@Composable
public fun NoriaContext.buildGitDiffPatchEntry(
  pluginScope: PluginScope,
  delta: GitDelta,
  status: FileStatusEntity?,
  parent: Entity,
  settings: CommitSettings,
  amendState: GitAmendState?,
): PatchEntry? {
  val path = delta.path
  // The diff type is AMEND when settings.amend is set and HEAD otherwise, and the pair is found by
  // path together with that type.
  val pair = DiffPair.of(path, if (settings.amend) DiffType.AMEND else DiffType.HEAD)
  if (pair == null) {
    // The parents list always holds parent; listOfNotNull drops status or amendState when they are
    // null.
    launchOnce {
      createDiff(path, delta.status, listOfNotNull(parent, status, amendState), if (settings.amend) DiffType.AMEND else DiffType.HEAD)
    }
    return null
  }
  // A new pair starts with isLoaded false, so null is returned until it loads; conflicted files
  // never get an entry, even once loaded.
  if (!pair.isLoaded || delta.status == GitFileStatus.Conflict) {
    return null
  }
  // takeIfExists yields null for a diff entity that no longer exists, and diffIntervals is then
  // null as well.
  val diff = pair.diff?.takeIfExists()
  val diffIntervals = diff?.headDiff?.diff
  // With a file status, the staging-aware builder is used; without one, a plain patch entry is
  // built. Both rely on renderable being set once the pair is loaded.
  if (status != null) {
    val builder = GitDiffPatchEntryBuilder(pluginScope, status, pair.diff, editorLineHeight())
    return builder.build(
      maybeEditorForDiff(pluginScope, pair.headEditor, theme),
      maybeEditorForDiff(pluginScope, pair.workingCopyEditor, theme),
      diffIntervals,
      pair.renderable!!
    )
  }
  else {
    return patchEntry(
      pluginScope,
      pair.headEditor,
      pair.workingCopyEditor,
      diffIntervals,
      pair.renderable!!
    )
  }
}

public suspend fun createDiff(
  address: FileAddress,
  status: GitFileStatus,
  parents: Collection<Entity>,
  diffType: DiffType,
) {
  change {
    // The lookup is repeated inside the transaction, so a pair created after the caller's check is
    // not created a second time.
    val pair = DiffPair.of(address, diffType)
    if (pair == null) {
      val diffPair = DiffPair.new {
        it[DiffPair.addressAttr] = address
        it[DiffPair.isLoadedAttr] = false
        it[DiffPair.statusAttr] = status
        it[DiffPair.typeAttr] = diffType
      }
      // the new pair is removed together with any of its parents
      parents.forEach { parent ->
        cascadeDelete(parent, diffPair)
      }
    }
  }
}

/**
 * Throws if fragmentsState has no entry for this widget's fragment id.
 */
public val StageGutterWidget.checkboxState: CheckboxState
  get() = fragmentsState[fragmentId]!!

public val StageGutterWidget.stagedText: Text?
  get() = diff.stagedDiff?.oldDocument?.text

/**
 * Null when there is no staged diff; otherwise the fragment's range in the staged text, which is
 * the left side of the staged diff.
 */
public val StageGutterWidget.stagedRangeAsRight: TextRange?
  get() = diff.stagedDiff?.let {
    it.diff.leftFragment(fragmentId, it.oldDocument.text).editRange
  }

/**
 * Unlike stagedRangeAsRight, this requires a staged diff and throws IllegalArgumentException when
 * it is absent.
 */
public val StageGutterWidget.stagedRangeAsLeft: TextRange
  get() {
    val stagedDiff = diff.stagedDiff
    require(stagedDiff != null)
    return stagedDiff.diff.leftFragment(fragmentId, stagedDiff.oldDocument.text).editRange
  }

/**
 * In headDiff, the old document is the head text and the document is the working copy.
 */
public val StageGutterWidget.headText: Text
  get() = diff.headDiff.oldDocument.text

public val StageGutterWidget.headRange: TextRange
  get() = diff.headDiff.diff.leftFragment(fragmentId, headText).editRange

public val StageGutterWidget.workingCopyText: Text
  get() = diff.headDiff.document.text

public val StageGutterWidget.headWorkingCopyRange: TextRange
  get() = diff.headDiff.diff.rightFragment(fragmentId, workingCopyText).editRange

public val StageGutterWidget.stagedWorkingCopyRange: TextRange
  get() {
    val stagedDiff = diff.stagedDiff
    require(stagedDiff != null)
    return stagedDiff.diff.rightFragment(fragmentId, stagedDiff.document.text).editRange
  }

/**
 * Unchanged fragments get no stage button; each interval uses the fragment id both as its id and
 * as its data, spanning the fragment's editRange.
 */
public fun stageButtonGutterWidgets(fragments: Sequence<DiffFragment>): Intervals<Long, Long> =
  Intervals.droppingCollapsed<Long, Long>().fromIntervals(
    fragments
      .filter { it.type != DiffFragmentType.UNCHANGED }
      .map { Interval(it.id, it.editRange.start, it.editRange.end, data = it.id) }
      .toList()
  )

/**
 * Every EMPTY fragment is kept, but a DELETED fragment is kept only when revertableInterlineAbove
 * is set.
 */
public fun deletedAndEmptyInterlines(fragments: Sequence<DiffFragment>): Intervals<Long, Long> =
  Intervals.droppingCollapsed<Long, Long>().fromIntervals(
    fragments
      .filter { it.type == DiffFragmentType.EMPTY || (it.type == DiffFragmentType.DELETED && it.revertableInterlineAbove) }
      .map { Interval(it.id, it.editRange.start, it.editRange.end, data = it.id) }
      .toList()
  )

internal fun convertToStageButtonGutterWidgets(
  markers: Intervals<Long, Long>,
  fileStatus: FileStatusEntity,
  diff: GitDocumentDiff,
  fragmentsState: Map<Long, CheckboxState>,
): IntervalsQuery<Long, GutterWidget> = markers.asIterable().map {
  // Each widget interval gets a fresh id from EditorLayoutEntity.nextId, while its range is copied
  // from the marker and its fragment id moves into the widget.
  Interval(
    incrementAndGet(EditorLayoutEntity.nextId),
    it.from,
    it.to,
    data = StageGutterWidget(fileStatus, diff, fragmentsState, it.data)
  )
}.let(Intervals.droppingCollapsed<Long, GutterWidget>()::fromIntervals)

internal fun convertToDeletedAndEmptyInterlines(
  pluginScope: PluginScope,
  markers: Intervals<Long, Long>,
  fileStatus: FileStatusEntity,
  diff: GitDocumentDiff,
  emptyDiffInterlineHeight: LineBasedHeight,
  fragmentsState: Map<Long, CheckboxState>,
): IntervalsQuery<Long, Interline> {
  val leftText = diff.headDiff.oldDocument.text
  val rightText = diff.headDiff.document.text
  val iterable =  markers.asIterable().map {
    val fragmentId = it.data
    // The same fragment id picks out the matching fragment on the head side and on the
    // working-copy side.
    val left = diff.headDiff.diff.leftFragment(fragmentId, leftText)
    val right = diff.headDiff.diff.rightFragment(fragmentId, rightText)
    val transformedInterline: Interline = when (right.type) {
      DiffFragmentType.DELETED -> DiffFragmentInterline(
        height = LineBasedHeight(left.lineCount * LineBasedHeight.ONE_LINE.value),
        binding = if (right.startLine > 0) Interline.Binding.BelowLine else Interline.Binding.AboveLine,
        backgroundColor = editorScheme.diffDeleted,
        renderer = convertToDeletedAndEmptyInterlinesData(pluginScope, fileStatus, diff, fragmentsState, fragmentId)
      )
      else -> EmptyDiffInterline(
        height = emptyDiffInterlineHeight,
        binding = if (right.startLine > 0) Interline.Binding.BelowLine else Interline.Binding.AboveLine,
      )
    }
    Interval(
      incrementAndGet(EditorLayoutEntity.nextId),
      it.from,
      it.to,
      data = transformedInterline
    )
  }
  return Intervals.droppingCollapsed<Long, Interline>().fromIntervals(iterable)
}

/**
 * Each right-side fragment is paired with the left fragment of the same id; fragments for which
 * modifiedInterline returns null are dropped.
 */
public fun modifiedInterlines(right: DiffSideEditorWithReader, left: DiffSideEditorWithReader): Intervals<Long, Interline> =
  Intervals.droppingCollapsed<Long, Interline>().fromIntervals(
    right.reader.fragments().mapNotNull {
      modifiedInterline(it, listOf(left.reader.fragment(it.id)), listOf(left.editor.data.linesLayout))
    }
  )

/**
 * Returns one state per fragment id of the head diff.
 */
internal fun getStageCheckboxesState(fileStatus: FileStatusEntity, diff: GitDocumentDiff): Map<Long, CheckboxState> {
  val defaultState = fileStatus.toCheckboxState()
  return diff.headDiff.diff.fragmentIds().associateWith { fragmentId ->
    diff.speculativeFragmentsState[fragmentId] ?: if (diff.stagedDiff == null) {
      if (defaultState != CheckboxState.Partial) defaultState else CheckboxState.Unchecked
    }
    else {
      val stagedDiffType = diff.stagedDiff!!.diff.fragmentType(fragmentId)
      val stagedHeadDiffType = diff.headStagedFragmentsDiff[fragmentId]
      when {
        // A fragment unchanged between the staged and working-copy text is Checked. One marked
        // UNCHANGED in headStagedFragmentsDiff is Unchecked. Anything else is Partial.
        stagedDiffType == DiffFragmentType.UNCHANGED -> CheckboxState.Checked
        stagedHeadDiffType == DiffFragmentType.UNCHANGED -> CheckboxState.Unchecked
        else -> CheckboxState.Partial
      }
    }
  }
}
