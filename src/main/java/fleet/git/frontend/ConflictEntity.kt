package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.git.protocol.Conflict

data class ConflictEntity(override val eid: Int) : Entity {
  companion object: EntityType<ConflictEntity>(ConflictEntity::class, ::ConflictEntity) {
    /**
     * Unique index: one conflict entity per file address; a second entity with the same address
     * conflicts.
     */
    val AddressAttr = requiredValue<FileAddress>("address", FileAddress.serializer(), Indexing.UNIQUE)
    /**
     * Deleting the repository entity also deletes its conflicts.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val SidesAttr = requiredValue<Conflict>("sides", Conflict.serializer())
  }

  val address: FileAddress by AddressAttr
  val repository: RepositoryEntity by RepositoryAttr
  val sides: Conflict by SidesAttr
}
