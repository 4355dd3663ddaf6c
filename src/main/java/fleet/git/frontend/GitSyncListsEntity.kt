/*
 * Database entity that ties one repository to up to two commit lists, a local one and a remote
 * one. Deleting the repository removes this entity, and deleting this entity removes any lists it
 * references.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

public class GitSyncListsEntity(override val eid: Int) : Entity {
  public companion object : EntityType<GitSyncListsEntity>(GitSyncListsEntity::class, ::GitSyncListsEntity) {
    public val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)

    /**
     * The local list is stored under the attribute name "outgoing", and the remote list under
     * "incoming".
     */
    public val localAttr = optionalRef<GitCommitListEntity>("outgoing", RefFlags.CASCADE_DELETE)

    public val remoteAttr = optionalRef<GitCommitListEntity>("incoming", RefFlags.CASCADE_DELETE)
  }

  public val repository: RepositoryEntity by repositoryAttr

  public val local: GitCommitListEntity? by localAttr

  public val remote: GitCommitListEntity? by remoteAttr
}
