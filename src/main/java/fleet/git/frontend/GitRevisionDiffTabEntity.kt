/*
 * Describes a revision diff tab as a database entity that also acts as a deltas view state. It is
 * keyed by repository, directory and diff target, like GitRevisionChanges, plus an optional
 * commit.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.FileAddress
import fleet.diff.frontend.DeltasViewStateEntity

data class GitRevisionDiffTabEntity(override val eid: Int) : DeltasViewStateEntity {
  companion object : EntityType<GitRevisionDiffTabEntity>(GitRevisionDiffTabEntity::class, ::GitRevisionDiffTabEntity) {
    /**
     * Cascade-delete means the tab goes away with its repository.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val DirectoryAttr = requiredValue("directory", FileAddress.serializer())
    val TargetAttr = requiredValue("target", GitDiffTarget.serializer())
    /**
     * An optional reference, so the tab can exist without a commit, in which case commit reads
     * null.
     */
    val CommitAttr = optionalRef<GitCommitEntity>("commit")
  }

  val repository: RepositoryEntity by RepositoryAttr
  val directory: FileAddress by DirectoryAttr
  val target: GitDiffTarget by TargetAttr
  val commit: GitCommitEntity? by CommitAttr
}
