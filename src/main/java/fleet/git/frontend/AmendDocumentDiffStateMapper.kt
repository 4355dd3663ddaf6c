/*
 * Maps an AmendDocument to its working copy, its amend copy and the staged version of the
 * working-copy file. The staged version is null when no file or staged entity is found.
 */
package fleet.git.frontend

import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity

internal object AmendDocumentDiffStateMapper : (AmendDocument) -> Triple<DocumentEntity?, DocumentEntity?, DocumentEntity?> {
  override fun invoke(state: AmendDocument): Triple<DocumentEntity?, DocumentEntity?, DocumentEntity?> {
    val stagedContent = state.workingCopy.documentFileEntity?.fileAddress?.let {
      GitStagedDocumentContentEntity.of(it)
    }
    // The git document is used unless the speculative mtime is newer, so speculative 9 against git
    // 7 picks the speculative document.
    val stagedDocument = stagedContent?.let { staged ->
      (staged.gitDocument.takeIf { staged.speculativeDocumentIndexMTime <= staged.gitDocumentIndexMTime }
       ?: staged.speculativeDocument)
    }
    return Triple(state.workingCopy, state.amendCopy, stagedDocument)
  }
}
