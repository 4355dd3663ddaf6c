/*
 * Maps a document to a pair of its file address and the staged-content entity stored for that
 * address. It yields null when the document has no file entity, or when no staged entity exists
 * for the address.
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity

internal object DocumentToStagedEntityPair : (DocumentEntity) -> Pair<FileAddress, GitStagedDocumentContentEntity>? {
  override fun invoke(document: DocumentEntity): Pair<FileAddress, GitStagedDocumentContentEntity>? {
    return getDocumentFileEntity(document)
      ?.fileAddress
      ?.let { fileAddress ->
        GitStagedDocumentContentEntity.of(fileAddress)?.let { stagedDocumentContentEntity ->
          fileAddress to stagedDocumentContentEntity
        }
      }
  }
}
