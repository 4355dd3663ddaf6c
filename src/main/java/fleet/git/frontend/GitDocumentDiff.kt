package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.DocumentEntity
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.SideBySideDiff
import fleet.diff.frontend.ConflictMarkupEntity
import fleet.diff.frontend.DocumentDiff

/**
 * The diff of an open document against HEAD (or the amended commit's parent, see [diffType]), kept up
 * to date by DiffUpdateAction: [headDiff], the markup of the working copy editor ([dynamicData]), the
 * conflict markup, and the diff against the staged content ([stagedDiff]) when the index differs from
 * HEAD. Fragments are keyed by their id.
 */
data class GitDocumentDiff(override val eid: EID) : Entity {
  val diffType: DiffType by diffTypeAttr
  val document: DocumentEntity by documentAttr
  val headDiff: DocumentDiff by headDiffAttr
  val dynamicData: DiffEditorDynamicData by workingCopyMarkupAttr
  val speculativeFragmentsState: Map<Long, CheckboxState> by speculativeFragmentsStateAttr
  val headStagedFragmentsDiff: Map<Long, DiffFragmentType> by headStagedFragmentsDiffAttr
  val conflictMarkup: ConflictMarkupEntity? by conflictMarkupAttr
  val stagedDiff: DocumentDiff? by stagedDiffAttr

  companion object : EntityType<GitDocumentDiff>(GitDocumentDiff::class, ::GitDocumentDiff) {
    val diffTypeAttr = requiredValue("diffType", DiffType.serializer())
    /**
     * Closing the document deletes its diffs.
     */
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    /**
     * CASCADE_DELETE here and below: deleting this diff also deletes its head diff, markup,
     * conflict markup and staged diff.
     */
    val headDiffAttr = requiredRef<DocumentDiff>("headDiff", RefFlags.CASCADE_DELETE)
    val workingCopyMarkupAttr = requiredRef<DiffEditorDynamicData>("workingCopyMarkup", RefFlags.CASCADE_DELETE)
    /**
     * Transient maps keyed by fragment id, like the other fragment data of this entity.
     */
    val speculativeFragmentsStateAttr = requiredTransient<Map<Long, CheckboxState>>("speculativeFragmentsState")
    val headStagedFragmentsDiffAttr = requiredTransient<Map<Long, DiffFragmentType>>("headStagedFragmentsDiff")
    val conflictMarkupAttr = optionalRef<ConflictMarkupEntity>("conflictMarkup", RefFlags.CASCADE_DELETE)
    val stagedDiffAttr = optionalRef<DocumentDiff>("stagedDiff", RefFlags.CASCADE_DELETE)
  }
}

/**
 * The diff of [document] against its staged content [stagedDocument]: [existing] with [stagedDiff] as
 * its new value when it compares the same documents, else a new one.
 */
fun changeOrCreateStagedDiff(
  changeScope: ChangeScope,
  existing: DocumentDiff?,
  stagedDocument: DocumentEntity,
  document: DocumentEntity,
  stagedDiff: SideBySideDiff,
): DocumentDiff =
  if (existing != null && existing.document == document && existing.oldDocument == stagedDocument) {
    // For the same two documents, the entity is kept and only its diff is replaced, so references
    // to it stay valid.
    changeScope[existing, DocumentDiff.diffAttr] = stagedDiff
    existing
  }
  else {
    // Otherwise the old diff, which compares other documents, is deleted before a new one is made;
    // with no existing diff, a new one is simply created.
    existing?.let(changeScope::delete)
    changeScope.new(DocumentDiff) {
      this[DocumentDiff.documentAttr] = document
      this[DocumentDiff.oldDocumentAttr] = stagedDocument
      this[DocumentDiff.diffAttr] = stagedDiff
    }
  }
