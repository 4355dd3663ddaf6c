/*
 * Applies a batch of fragment resolutions to the result editor as one edit command. Each
 * fragment's base-side range is found in the result diff and shifted by the length change of
 * earlier replacements. The range is then replaced and the fragment is marked resolved. The whole
 * batch is recorded as a single undo entry.
 */
package fleet.git.frontend

import andel.editor.EditorCommandType
import andel.editor.defaultGroupKey
import andel.editor.replaceRange
import andel.text.shift

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.DocumentEntity
import fleet.diff.common.ThreeSideDiff
import fleet.diff.common.ThreeSideDiffSide
import fleet.frontend.editor.DbMutableEditor

import kotlin.jvm.internal.Ref

internal class FragmentResolutionsEditorAction(private val resolutions: List<FragmentResolution>,
                                               private val conflictDiff: GitConflictDiffEntity,
                                               private val resultDiff: ThreeSideDiff,
                                               private val resultDocument: DocumentEntity,
                                               private val delta: Ref.LongRef,
                                               private val changeScope: ChangeScope
) : (DbMutableEditor) -> Unit {
  override fun invoke(editor: DbMutableEditor) {

    editor.command(EditorCommandType.EDIT, defaultGroupKey(EditorCommandType.EDIT)) {
      // All ranges come from the same unedited diff up front, which is why each one must be
      // shifted by delta before use.
      val fragments = resolutions.map { it to resultDiff.fragment(it.fragmentIndex, ThreeSideDiffSide.BASE, resultDocument.text) }

      fragments.forEach { (resolution, fragment) ->
        // earlier replacements move later fragments by the accumulated length change
        val range = fragment.editRange.shift(delta.element)
        editor.document.replaceRange(range, resolution.replacement)
        // Because delta is a shared LongRef, the accumulated offset is also visible to the caller.
        // For example, replacing a 10-character range with 4 characters lowers delta by 6 and
        // moves every later fragment 6 positions left.
        delta.element += resolution.replacement.length - range.length

        changeScope.set(conflictDiff, GitConflictDiffEntity.resolvedFragmentsAttr, conflictDiff.resolvedFragments.add(resolution.resolvedFragment))
      }
      // One undo record lists every fragment resolved in this batch, keyed by the entity id and
      // the conflict address.
      recordUndoData(UndoResolveOperationId, ResolveOperationData(conflictDiff.id,
                                                                  conflictDiff.conflict.address,
                                                                  resolutions.map { it.resolvedFragment }))
    }
  }
}
