/*
 * Applies a freshly computed Git diff for a document inside one change scope. It first builds
 * conflict markup with disabled markup intervals attached. It then either updates the existing
 * GitDocumentDiff of the given type in place or creates a new one with its HEAD DocumentDiff and
 * dynamic data. Finally it hands the resulting entity to postproc. Both paths reset the
 * speculative fragment state, and they add, replace or drop the staged diff depending on whether
 * the staged side has changes.
 */
package fleet.git.frontend

import andel.operation.Operation
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getOptional
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.MergeConflict
import fleet.diff.common.SideBySideDiff
import fleet.diff.frontend.createConflictMarkup
import fleet.diff.frontend.DocumentDiff
import fleet.frontend.document.DisabledMarkupIntervals
import fleet.frontend.document.DisabledRanges
import fleet.kernel.cascadeDelete
import fleet.util.singleOrNullOrThrow

internal class DiffUpdateAction(val document: DocumentEntity,
                                val conflicts: List<MergeConflict>,
                                val stagedDocument: DocumentEntity?,
                                val headStagedDiff: Map<Long, DiffFragmentType>?,
                                val diffType: DiffType,
                                val headDiff: SideBySideDiff,
                                val markupState: DiffEditorMarkupState,
                                val headOperation: Operation,
                                val stagedDiff: SideBySideDiff?,
                                val postproc: (ChangeScope, GitDocumentDiff) -> Unit,
                                val disabledRanges: DisabledRanges,
                                val headDocument: DocumentEntity) : (ChangeScope) -> Unit {
    override fun invoke(changeScope: ChangeScope) {
        //?simply replace old stuff with new one
        val conflictMarkup = createConflictMarkup(changeScope, document, conflicts)?.also { conflictMarkup ->
            cascadeDelete(changeScope, conflictMarkup, changeScope.new(DisabledMarkupIntervals) {
                // Disabled intervals are created only when conflict markup was produced, and they
                // are passed to cascadeDelete together with that markup.
                this[DocumentComponentEntity.documentAttr] = document
                this[DisabledMarkupIntervals.disabledRangesAttr] = disabledRanges
                // The filter returns true for any input.
                this[DisabledMarkupIntervals.disableFilterAttr] = { true }
            })
        }

        // Elvis binds tighter than &&, so this reads as (staged document exists, else false) and
        // any changed fragment. For example, {3: UNCHANGED, 7: ADDED} gives true, while all
        // UNCHANGED gives false. When the staged document exists, headStagedDiff must be non-null.
        val shouldCreateStagedDiff = stagedDocument?.exists() ?: false &&
                                     headStagedDiff!!.any { (n, type) ->
                                         type != DiffFragmentType.UNCHANGED
                                     }

        // An existing diff of this document and type is updated in place; if the lookup finds
        // none, a new entity is built in the elvis branch below.
        val documentDiff = lookupDocumentDiff(document, diffType).singleOrNullOrThrow()?.let { dd ->
            changeScope[dd.headDiff, DocumentDiff.diffAttr] = headDiff
            // The previous conflict markup entity is deleted before the new one, which may be
            // null, is stored, so the old markup is not left behind.
            dd.getOptional(GitDocumentDiff.conflictMarkupAttr)?.also(changeScope::delete)
            changeScope[dd, GitDocumentDiff.conflictMarkupAttr] = conflictMarkup
            changeScope[dd.dynamicData, DiffEditorDynamicData.markupAttr] = markupState
            changeScope[dd.dynamicData, DiffEditorDynamicData.operationAttr] = headOperation
            // Speculative fragment state starts empty after every update, and a null
            // headStagedDiff is stored as an empty map.
            changeScope[dd, GitDocumentDiff.speculativeFragmentsStateAttr] = mapOf()
            changeScope[dd, GitDocumentDiff.headStagedFragmentsDiffAttr] = headStagedDiff ?: mapOf()
            if (shouldCreateStagedDiff) {
                // The current staged diff is passed in so changeOrCreateStagedDiff can reuse it;
                // stagedDiff must be non-null on this path.
                changeScope[dd,GitDocumentDiff.stagedDiffAttr] = changeOrCreateStagedDiff(changeScope,
                                                                                          dd.stagedDiff,
                                                                                          stagedDocument!!,
                                                                                          document,
                                                                                          stagedDiff!!)
            }
            else {
                // Without staged changes, any stale staged diff entity is deleted.
                dd.stagedDiff?.also(changeScope::delete)
            }
            dd
        } ?: changeScope.new(GitDocumentDiff) {
            this[GitDocumentDiff.diffTypeAttr] = diffType
            this[GitDocumentDiff.documentAttr] = document
            this[GitDocumentDiff.headDiffAttr] = changeScope.new(DocumentDiff) {
                this[DocumentDiff.documentAttr] = document
                this[DocumentDiff.oldDocumentAttr] = headDocument
                this[DocumentDiff.diffAttr] = headDiff
            }
            this[GitDocumentDiff.workingCopyMarkupAttr] = changeScope.new(DiffEditorDynamicData) {
                this[DocumentComponentEntity.documentAttr] = document
                this[DiffEditorDynamicData.markupAttr] = markupState
                this[DiffEditorDynamicData.operationAttr] = headOperation
            }
            this[GitDocumentDiff.speculativeFragmentsStateAttr] = mapOf()
            this[GitDocumentDiff.headStagedFragmentsDiffAttr] = headStagedDiff ?: mapOf()
            this[GitDocumentDiff.conflictMarkupAttr] = conflictMarkup
            if (shouldCreateStagedDiff) {
                // No prior staged diff exists on this path, so null is passed.
                this[GitDocumentDiff.stagedDiffAttr] = changeOrCreateStagedDiff(changeScope, null, stagedDocument!!, document, stagedDiff!!)
            }
        }
        // postproc receives either the updated or the newly created entity; DiffPairBinder fits
        // this signature.
        postproc(changeScope, documentDiff)
    }
}
