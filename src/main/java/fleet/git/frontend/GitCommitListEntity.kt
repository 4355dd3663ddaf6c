package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.git.protocol.GitRef
import kotlinx.serialization.builtins.serializer

/**
 * A list of commits of a repository (the history tab's log, the sync lists): the ref it starts from
 * (HEAD when [ref] is null), its filters, and the commits loaded so far (see createCommitList and
 * loadCommits in GitCommitList.kt).
 */
data class GitCommitListEntity(override val eid: EID) : Entity {
  val repository: RepositoryEntity by repositoryAttr
  val presentation: CommitGraphLinearPresentation by presentationAttr
  val loadingCommits: Boolean by loadingCommitsAttr
  val ref: GitRefEntity? by refAttr
  val pathFilter: GitPathFilter by pathFilterAttr
  val authorFilter: GitAuthorFilter by authorFilterAttr
  val textFilter: String by textFilterAttr
  val commitHint: GitRef.Commit? by commitHintAttr

  /**
   * With ref null, repository.head is read on every call, so the list follows HEAD when HEAD
   * moves.
   */
  fun refOrHead(): GitRefEntity = ref ?: repository.head

  /**
   * The branch this list shows; only lists that start from a branch (the sync lists) may ask.
   */
  fun getBranch(): GitBranchEntity = refOrHead() as GitBranchEntity

  fun getSize(): Long = size

  companion object : EntityType<GitCommitListEntity>(GitCommitListEntity::class, ::GitCommitListEntity) {
    /**
     * CASCADE_DELETE_BY deletes the list together with its repository.
     */
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    /**
     * Transient attributes take no serializer, so they can hold live objects such as the
     * presentation and the filters. The value attributes are serialized.
     */
    val presentationAttr = requiredTransient<CommitGraphLinearPresentation>("presentation")
    val loadingCommitsAttr = requiredValue("loadingCommits", Boolean.serializer())
    val refAttr = optionalRef<GitRefEntity>("ref")
    val pathFilterAttr = requiredTransient<GitPathFilter>("pathFilter")
    val authorFilterAttr = requiredTransient<GitAuthorFilter>("authorFilter")
    val textFilterAttr = requiredValue("textFilter", String.serializer())
    val commitHintAttr = optionalTransient<GitRef.Commit>("commitHint")
  }
}
