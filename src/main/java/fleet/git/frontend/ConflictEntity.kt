/*
 * A database entity that records a merge conflict for one file: the file's address, the repository
 * it belongs to, and the conflicting sides.
 */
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
     * Unique indexing allows at most one conflict entity per file address.
     */
    val addressAttr = requiredValue<FileAddress>("address", FileAddress.serializer(), Indexing.UNIQUE)
    /**
     * With this flag, the conflict is removed when its repository entity is deleted.
     */
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val sidesAttr = requiredValue<Conflict>("sides", Conflict.serializer())
  }

  val address: FileAddress by addressAttr
  val repository: RepositoryEntity by repositoryAttr
  val sides: Conflict by sidesAttr
}
