package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity

/**
 * The HEAD revision of an open document: [vcsDocument] holds the file's content at HEAD (null while it
 * is not loaded, or when the file is not in HEAD). Read by GitDocumentVsHeadTriple.
 */
data class VcsHeadEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val vcsDocument: DocumentEntity? by vcsDocumentAttr

  companion object : EntityType<VcsHeadEntity>(VcsHeadEntity::class, ::VcsHeadEntity) {
    /**
     * UNIQUE allows at most one VcsHeadEntity per document, which getVcsHead relies on; this
     * entity is deleted with its document.
     */
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Deleting this entity also deletes the document holding the HEAD content.
     */
    val vcsDocumentAttr = optionalRef<DocumentEntity>("vcsDocument", RefFlags.CASCADE_DELETE)
  }
}

/**
 * Null when no HEAD entity exists yet for the document.
 */
fun getVcsHead(document: DocumentEntity): VcsHeadEntity? = entity(VcsHeadEntity.documentAttr, document)
