package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import kotlinx.serialization.builtins.serializer

/**
 * A branch of a repository ([refname] is the full ref, "refs/heads/main"), with its upstream and the
 * commit it points at, as the branch watcher last saw them.
 */
data class GitBranchEntity(override val eid: EID) : GitRefEntity {
  val refname: String by refnameAttr
  val remote: GitRemoteBranch? by remoteAttr
  val commit: GitCommitEntity? by commitAttr

  override fun commit(): GitCommitEntity? = commit

  /**
   * The branch's commit, or the refname itself while the commit is not known (git takes both).
   */
  override fun asRef(): GitRef = GitRef.Commit(commit?.id ?: Oid(refname))

  /**
   * "refs/heads/main" becomes "main" and "refs/remotes/origin/main" becomes "origin/main"; any
   * other refname is shown unchanged.
   */
  override fun presentable(): String = refname.removePrefix("refs/heads/").removePrefix("refs/remotes/")

  companion object : EntityType<GitBranchEntity>(GitBranchEntity::class, ::GitBranchEntity, GitRefEntity) {
    // The refname is indexed so that branches can be looked up by their full ref.
    val refnameAttr = requiredValue("refname", String.serializer(), Indexing.INDEXED)
    val remoteAttr = optionalTransient<GitRemoteBranch>("remote")
    val commitAttr = optionalRef<GitCommitEntity>("commit")
  }
}
