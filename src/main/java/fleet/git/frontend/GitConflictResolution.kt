package fleet.git.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.intervals.IntervalsQuery
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.editDocument
import fleet.diff.common.DiffFragment
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.ThreeSideDiff
import fleet.diff.common.ThreeSideDiffSide
import fleet.diff.frontend.DocumentDiff
import fleet.common.undo.UndoOperation
import com.jetbrains.rhizomedb.entity
import fleet.git.common.GitBinary
import fleet.kernel.plugins.PluginScope
import andel.operation.Operation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import noria.StateCell
import noria.model.EditorScheme
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import java.util.concurrent.atomic.AtomicLong

/**
 * One resolution ready to be applied to the result document: [baseFragment] is the fragment of the
 * result text (the BASE side of the result diff, offsets before any edit) that [newText] replaces.
 */
internal class ResolvedFragmentText(val resolution: FragmentResolution, val baseFragment: DiffFragment, val newText: String)

/**
 * The resolutions with the result-text fragment each one replaces, in text order, so that applying
 * them one after the other only needs the running length change.
 */
internal fun mergeNewTextIntoBaseDiffFragments(
  resolutions: List<FragmentResolution>,
  resultDocument: DocumentEntity,
  resultDiff: ThreeSideDiff,
): List<ResolvedFragmentText> =
  resolutions
    .map { ResolvedFragmentText(it, resultDiff.fragment(it.fragmentIndex, ThreeSideDiffSide.BASE, resultDocument.text), it.replacement) }
    .sortedBy { it.baseFragment.startOffset }

/** The color of a resolved fragment: added where the result had no lines, deleted where nothing was taken. */
internal fun makeMarkupColor(fragment: ResolvedFragmentText, scheme: EditorScheme): TextAttributesKey = when {
  // This is checked first, so a resolution into a range with no lines counts as added even when
  // its new text is empty.
  fragment.baseFragment.lineCount == 0 -> scheme.diffAddedResolved
  // Lines of the result were replaced by nothing.
  fragment.newText.isEmpty() -> scheme.diffDeletedResolved
  else -> scheme.diffModifiedResolved
}

/**
 * Ids of restored markup intervals, shared by every conflict view; incrementAndGet gives each
 * interval a distinct id even across threads.
 */
private val restoredMarkupIds = AtomicLong()

/** Markup over the text that [fragment] put at [offset]. */
private fun restoredMarkup(fragment: ResolvedFragmentText, offset: Long, color: TextAttributesKey): IntervalsQuery<Long, MarkupData> =
  Intervals.droppingCollapsed<Long, MarkupData>().fromIntervals(
    listOf(Interval(restoredMarkupIds.incrementAndGet(), offset, offset + fragment.newText.length, data = MarkupData(color)))
  )

/** Markup of a resolution inserted where the result had no lines (shown as an interline before). */
@Suppress("UNUSED_PARAMETER")
internal fun restoredInterlineDiffMarkup(resultDiff: ThreeSideDiff, fragment: ResolvedFragmentText, offset: Long, syntax: Any?, colors: TextAttributesKey): IntervalsQuery<Long, MarkupData> =
  restoredMarkup(fragment, offset, colors)

/** Markup of a resolution inserted at an empty range of the result. */
@Suppress("UNUSED_PARAMETER")
internal fun restoredLineDiffMarkup(resultDiff: ThreeSideDiff, fragment: ResolvedFragmentText, offset: Long, syntax: Any?, colors: TextAttributesKey): IntervalsQuery<Long, MarkupData> =
  restoredMarkup(fragment, offset, colors)

/** Markup of a resolution that replaced a range of the result. */
@Suppress("UNUSED_PARAMETER")
internal fun restoredDiffMarkup(resultDiff: ThreeSideDiff, fragment: ResolvedFragmentText, offset: Long, syntax: Any?, colors: TextAttributesKey): IntervalsQuery<Long, MarkupData> =
  restoredMarkup(fragment, offset, colors)

/**
 * Puts the result text of [conflictDiff] into the working copy shown by [editor], so git's conflict
 * markers go, and writes it to the file, so that git stages the resolved text.
 */
internal fun ChangeScope.markResolvedEditor(editor: EditorEntity, conflictDiff: GitConflictDiffEntity) {
  val document = editor.document
  val resolved = conflictDiff.resultEditor.document.text
  // A single replace of the whole text, from offset 0, puts in the result text; it leaves none of
  // git's conflict markers that were in the working copy.
  editDocument(document, Operation.replace(0, document.text.toString(), resolved.toString()))
  val address = conflictDiff.conflict.address
  // This writes straight to the file, outside the document save. Files.writeString writes UTF-8,
  // and an I/O failure throws out of this change.
  java.nio.file.Files.writeString(address.path.toNioPath(), resolved.toString())
  // The saved text of the open document becomes what was just written, so the document and its
  // file agree; nothing is set when no document is open for the file.
  entity(DocumentFileEntity.fileAddressAttr, address)?.let {
    set(it, DocumentFileEntity.savedTextAttr, resolved)
  }
}

/** A conflict diff with its base and result texts; a new triple whenever either text changes. */
internal val conflictTexts: (GitConflictDiffEntity) -> Triple<GitConflictDiffEntity, Text, Text> = { conflictDiff ->
  Triple(conflictDiff, conflictDiff.baseEditor.document.text, conflictDiff.resultEditor.document.text)
}

/** Stores the recomputed result diff and base-to-result diff of [conflictDiff]. */
internal fun ChangeScope.baseResultUpdate(
  conflictDiff: GitConflictDiffEntity,
  resultConflictDiff: ThreeSideDiff,
  resultDocument: DocumentEntity,
  baseResultDiff: SideBySideDiff,
) {
  // The updater runs inside this change scope, so the new diffs are stored with the rest of the
  // change.
  BaseResultDiffUpdater(conflictDiff, resultConflictDiff, resultDocument, baseResultDiff)(this)
}

/** Loads the three sides of [conflict] from git and creates (or resets) its conflict diff. */
internal suspend fun GitBinary.conflictBlobs(conflict: ConflictEntity, pluginScope: PluginScope): GitConflictDiffEntity =
  ConflictDiffEntityCreator(conflict, pluginScope)(this)

/** "Accept All from <side> And Mark As Resolved". */
suspend fun acceptAllFromSide(pluginScope: PluginScope, conflictDiff: GitConflictDiffEntity, side: ThreeSideDiffSide) {
  applySideAndMarkResolved(pluginScope, conflictDiff, side)
}

/** "Accept Non-Conflicting Changes from <side>"; the result editor then takes the focus. */
fun acceptNonConflictingFromSide(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  side: ThreeSideDiffSide,
  resultEditorFocus: StateCell<ResultEditorFocus>,
) {
  // The result editor is asked for focus only after the simple changes have been merged.
  mergeSimpleChanges(pluginScope, conflictDiff, side)
  // This only requests the focus; resultEditor consumes the request on its next render.
  resultEditorFocus.setNeedFocus(true)
}

private object ResolveOperationAddressSerializer : KSerializer<FileAddress> by FileAddress.serializer()

/** Undo data of one batch of resolutions: the conflict diff (by [GitConflictDiffEntity.id]) and its base fragment ids. */
@Serializable
data class ResolveOperationData(
  val id: String,
  @Serializable(with = ResolveOperationAddressSerializer::class) val address: FileAddress,
  val fragments: List<Long>,
)

/** Undo of a batch of resolutions: its fragments become unresolved again. */
class UndoResolveOperation(private val pluginScope: PluginScope) : UndoOperation<ResolveOperationData> {
  override fun undo(data: ResolveOperationData) {
    // The undo runs asynchronously, so it returns before the fragments are unresolved.
    pluginScope.changeAsync {
      // Matched by id and file address; when no such conflict diff exists any more, the undo does
      // nothing.
      GitConflictDiffEntity.all()
        .firstOrNull { it.id == data.id && it.conflict.address == data.address }
        ?.let {
          set(it, GitConflictDiffEntity.resolvedFragmentsAttr, it.resolvedFragments.removeAll(data.fragments.toSet()))
          // the file is no longer all resolved: its "mark as resolved" popup goes
          entity(GitConflictMarkResolvedPopup.conflictAttr, it)?.let { popup -> delete(popup) }
        }
    }
  }
}
