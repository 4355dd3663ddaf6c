package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import kotlinx.collections.immutable.PersistentSet

/**
 * A git repository known to the front end: its worktree, git directory and index, the ref HEAD points
 * at, and what the watchers learned about it (remotes, authors, the operation in progress).
 */
data class RepositoryEntity(override val eid: EID) : Entity {
  val worktree: FileAddress by worktreeAttr
  val gitDir: GitDir by gitDirAttr
  val indexPath: FileAddress by indexPathAttr
  val head: GitRefEntity by headAttr
  val remotes: List<GitRemote> by remotesAttr
  val authors: PersistentSet<VcsAuthor> by authorsAttr
  val gitUser: VcsAuthor? by gitUserAttr
  val inProgressOperation: InProgressOperation? by inProgressOperationAttr
  val shared: RepositoryShared by sharedAttr

  /**
   * True while a command of this repository is queued or running (see [submit] and [tryLock]).
   */
  val locked: Boolean
    get() = entity(RepositoryCommandsExecutor.repositoryAttr, this)?.busy ?: false

  /**
   * Null until an updater has been created for this repository.
   */
  val statusUpdater: GitStatusUpdater?
    get() = entity(GitStatusUpdater.repositoryAttr, this)

  /**
   * Local branches in the order the branches state sorts them (main branches first, then the most
   * recently updated); empty until the branch watcher has filled the state.
   */
  fun localBranches(): List<VcsBranch> =
    entity(GitBranchesState.repositoryAttr, this)?.localBranches?.sorted?.values?.toList() ?: emptyList()

  /**
   * Remote branches in the branches state's sorted order; empty until the branch watcher has
   * filled the state.
   */
  fun remoteBranches(): List<VcsBranch> =
    entity(GitBranchesState.repositoryAttr, this)?.remoteBranches?.sorted?.values?.toList() ?: emptyList()

  /**
   * The loaded changes of [commit], or null when they have not been loaded for this repository.
   */
  fun findChanges(commit: GitCommitEntity): GitRevisionChanges? =
    entities(GitRevisionChanges.RepositoryAttr, this).firstOrNull { it.target == GitDiffTarget.Commit(commit.id) }

  companion object : EntityType<RepositoryEntity>(RepositoryEntity::class, ::RepositoryEntity) {
    /**
     * Unique, so a worktree maps to one repository.
     */
    val worktreeAttr = requiredValue("worktree", FileAddress.serializer(), Indexing.UNIQUE)
    /**
     * Not indexed, unlike worktree, so nothing here makes a git dir unique.
     */
    val gitDirAttr = requiredValue("gitDir", GitDir.serializer())
    val indexPathAttr = requiredValue("indexPath", FileAddress.serializer())
    /**
     * Required, so every repository always points at a ref entity.
     */
    val headAttr = requiredRef<GitRefEntity>("head")
    val remotesAttr = requiredTransient<List<GitRemote>>("remotes")
    val authorsAttr = requiredTransient<PersistentSet<VcsAuthor>>("authors")
    /**
     * Optional, so gitUser is null until it is set.
     */
    val gitUserAttr = optionalTransient<VcsAuthor>("gitUser")
    val inProgressOperationAttr = optionalTransient<InProgressOperation>("inProgressOperation")
    val sharedAttr = requiredTransient<RepositoryShared>("shared")
  }
}

/**
 * The git directory of a repository; [value] is its path on the repository's host ("/repo/.git").
 */
@kotlinx.serialization.Serializable
data class GitDir(val value: String)

data class GitRemote(val name: String)

/**
 * What the git runs of one repository share: `fleet.git.common.withLocked` runs git in [worktree] for
 * one caller at a time.
 */
class RepositoryShared(val worktree: FileAddress)

/**
 * The extension below compiles to the same static getWorktree(RepositoryEntity), so this JVM name
 * keeps the two from clashing.
 */
@JvmName("worktreeOf")
fun getWorktree(repository: RepositoryEntity): FileAddress = repository.worktree

fun RepositoryEntity.getWorktree(): FileAddress = worktree

/**
 * The branch of [repository] named [refname], local or remote, as the branch watcher last saw it.
 */
fun findBranch(repository: RepositoryEntity, refname: String): VcsBranch? {
  val state = entity(GitBranchesState.repositoryAttr, repository) ?: return null
  // When both maps hold the same refname, the local branch wins.
  return state.localBranches.lookup[refname] ?: state.remoteBranches.lookup[refname]
}

/**
 * The branch name without its `refs/heads/` or `refs/remotes/` prefix ("main", "origin/main").
 */
fun VcsBranch.presentable(): String = refname.removePrefix("refs/heads/").removePrefix("refs/remotes/")

/**
 * Both presentable functions compile to a static presentable(VcsBranch); the distinct JVM name
 * avoids the clash.
 */
@JvmName("presentableOf")
fun presentable(branch: VcsBranch): String = branch.presentable()

/**
 * The upstream of a local branch; [name] is the remote branch without `refs/remotes/` ("origin/main").
 */
data class GitRemoteBranch(val name: String) {
  // The name has no refs/remotes/ prefix already, so it is shown as it is.
  fun presentable(): String = name
}

/** The upstream of this local branch, null when it has none. */
fun VcsBranch.upstreamBranch(): GitRemoteBranch? = upstream?.let { GitRemoteBranch(it.removePrefix("refs/remotes/")) }
