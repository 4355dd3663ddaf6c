/*
 * Stores a new three-way result diff on a conflict entity inside a database change. It also points
 * the base-to-result document diff at the new side-by-side diff, creating that document diff
 * entity on first use.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.DocumentEntity
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.ThreeSideDiff
import fleet.diff.frontend.DocumentDiff

internal class BaseResultDiffUpdater(private val conflictDiff: GitConflictDiffEntity,
                                     private val resultConflictDiff: ThreeSideDiff,
                                     private val resultDocument: DocumentEntity,
                                     private val baseResultDiff: SideBySideDiff) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.set(conflictDiff, GitConflictDiffEntity.resultDiffAttr, resultConflictDiff)

    (conflictDiff.baseResultDiff
     ?: changeScope.new(DocumentDiff) {
       set(DocumentDiff.documentAttr, resultDocument)
       set(DocumentDiff.oldDocumentAttr, conflictDiff.baseEditor.document)
       set(DocumentDiff.diffAttr, baseResultDiff)
     })
      .also {
        // This runs on both branches. An existing diff entity gets the new diff, and a newly
        // created one is rewritten with the same value.
        changeScope.set(it, DocumentDiff.diffAttr, baseResultDiff)
      }
  }
}
