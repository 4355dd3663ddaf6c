/*
 * Stores a GitDocumentDiff on the AMEND DiffPair at its document's file address and marks that
 * pair loaded. Without a file entity or pair, nothing changes.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.documentFileEntity

internal object AmendDocumentDiffUpdater : (ChangeScope, GitDocumentDiff) -> Unit {
  override fun invoke(change: ChangeScope, diff: GitDocumentDiff) {
    diff.document.documentFileEntity?.fileAddress?.let {
      DiffPair.of(address = it, diffType = DiffType.AMEND)?.let { pair ->
        change[pair, DiffPair.diffAttr] = diff
        change[pair, DiffPair.isLoadedAttr] = true
      }
    }
  }
}
