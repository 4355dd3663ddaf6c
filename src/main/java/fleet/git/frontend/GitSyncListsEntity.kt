package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

public class GitSyncListsEntity(override val eid: Int) : Entity {
  public companion object : EntityType<GitSyncListsEntity>(GitSyncListsEntity::class, ::GitSyncListsEntity) {
    /**
     * Sync lists are deleted along with their repository.
     */
    public val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)

    /**
     * Stored under "outgoing"; the list is deleted together with this entity.
     */
    public val LocalAttr = optionalRef<GitCommitListEntity>("outgoing", RefFlags.CASCADE_DELETE)

    /**
     * Stored under "incoming"; the list is deleted together with this entity.
     */
    public val RemoteAttr = optionalRef<GitCommitListEntity>("incoming", RefFlags.CASCADE_DELETE)
  }

  public val repository: RepositoryEntity by RepositoryAttr

  public val local: GitCommitListEntity? by LocalAttr

  public val remote: GitCommitListEntity? by RemoteAttr
}
