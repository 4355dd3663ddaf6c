/*
 * Returns, for a document, a triple of the document itself, its VCS HEAD document, and a staged
 * document taken from its file's Git staged content. The staged entry is null when there is no
 * file entity or no staged content.
 */
package fleet.git.frontend

import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity

internal object GitDocumentVsHeadTriple : (DocumentEntity) -> Triple<DocumentEntity, DocumentEntity, DocumentEntity?> {
    override fun invoke(document: DocumentEntity): Triple<DocumentEntity, DocumentEntity, DocumentEntity?> {
        // Both the HEAD and its VCS document are asserted non-null, so the document must have a
        // VCS head.
        val head = getVcsHead(document)!!.vcsDocument!!
        val stagedContentEntity = getDocumentFileEntity(document)?.fileAddress?.let(GitStagedDocumentContentEntity.Companion::of)
        // the git index document wins unless the speculative one is newer
        val staged = stagedContentEntity?.let { content ->
            if (content.speculativeDocumentIndexMTime <= content.gitDocumentIndexMTime && content.gitDocument != null) content.gitDocument
            else content.speculativeDocument
        }
        return Triple(document, head, staged)
    }
}
