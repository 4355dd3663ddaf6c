/*
 * Models set-remote dialog state as a database entity: a required repository reference and a
 * serialized branch value, read through delegated properties.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.git.protocol.VcsBranch

/**
 * Entity representing the set-remote dialog state for a specific branch.
 */
data class GitBranchSetRemoteDialogEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitBranchSetRemoteDialogEntity>(GitBranchSetRemoteDialogEntity::class, ::GitBranchSetRemoteDialogEntity) {
    /**
     * Because of the CASCADE_DELETE_BY flag, deleting the referenced repository also deletes this
     * dialog entity.
     */
    val repositoryAttr: Attributes.Required<RepositoryEntity> = requiredRef("repository", RefFlags.CASCADE_DELETE_BY)
    /**
     * The branch is stored as a value encoded with its serializer, not as an entity reference.
     */
    val branchAttr: Attributes.Required<VcsBranch> = requiredValue("branch", VcsBranch.serializer())
  }

  val repository: RepositoryEntity by repositoryAttr
  val branch: VcsBranch by branchAttr
}
