/*
 * Defines a database entity that holds staged content state for one file address of a repository.
 * It stores an optional git document and blob, an optional speculative document, and a required
 * Long for each of those two sides. The address attribute is unique-indexed, so at most one entity
 * exists per address. That entity is found through the companion's lookup.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import kotlinx.serialization.builtins.serializer

data class GitStagedDocumentContentEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitStagedDocumentContentEntity>(GitStagedDocumentContentEntity::class, ::GitStagedDocumentContentEntity) {
    /**
     * CASCADE_DELETE_BY removes this entity when the repository it references is deleted.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val AddressAttr = requiredValue("address", FileAddress.serializer(), Indexing.UNIQUE)
    val GitDocumentAttr = optionalRef<DocumentEntity>("gitDocument")
    val GitBlobAttr = optionalValue("gitBlob", String.serializer())
    /**
     * This value is required even though gitDocument is optional, so every entity must carry it
     * from creation.
     */
    val GitDocumentIndexMTimeAttr = requiredValue("gitDocumentIndexMTime", Long.serializer())
    val SpeculativeDocumentAttr = optionalRef<DocumentEntity>("speculativeDocument")
    val speculativeDocumentIndexMTimeAttr = requiredValue("speculativeDocumentIndexMTime", Long.serializer())

    fun of(address: FileAddress): GitStagedDocumentContentEntity? {
      // Returns null when no entity has this address; the UNIQUE index rules out more than one
      // match.
      return AddressAttr.entity(address)
    }
  }

  val repository: RepositoryEntity by RepositoryAttr
  val address: FileAddress by AddressAttr

  val gitDocument: DocumentEntity? by GitDocumentAttr
  val gitBlob: String? by GitBlobAttr
  val gitDocumentIndexMTime: Long by GitDocumentIndexMTimeAttr

  val speculativeDocument: DocumentEntity? by SpeculativeDocumentAttr
  val speculativeDocumentIndexMTime: Long by speculativeDocumentIndexMTimeAttr
}
