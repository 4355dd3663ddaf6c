/*
 * Attaches a Git document diff to the HEAD diff pair of the document's file, and returns without
 * change when there is no file entity or no such pair.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.getDocumentFileEntity

internal object DiffPairBinder : (ChangeScope, GitDocumentDiff) -> Unit {
    override fun invoke(changeScope: ChangeScope, diff: GitDocumentDiff) {
        DiffPair.of(getDocumentFileEntity(diff.document)?.fileAddress ?: return, DiffType.HEAD)?.also { diffPairEntity ->
            changeScope[diffPairEntity, DiffPair.diffAttr] = diff
        }
    }
}
