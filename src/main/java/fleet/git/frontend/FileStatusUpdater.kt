package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.getOptional
import fleet.api.FileAddress
import fleet.api.resolveChild
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid
import fleet.git.protocol.StatusApiMessage

/**
 * Keeps the [FileStatusEntity]s and [ConflictEntity]s of [repository] and its HEAD as the last complete
 * status batch says. A batch is collected message by message ([receive]); once complete it waits until
 * [yieldChanges] writes it.
 */
class FileStatusUpdater(private val repository: RepositoryEntity) {
  private val collecting = ArrayList<StatusApiMessage>()

  /**
   * Volatile, so a batch published by receive is seen by yieldChanges on another thread. A newer
   * End replaces a batch that was never written.
   */
  @Volatile
  private var pending: List<StatusApiMessage>? = null

  /** Adds [msg] to the batch being collected; true when it completed a batch. */
  fun receive(msg: StatusApiMessage): Boolean {
    when (msg) {
      // Begin drops any partial batch, so the messages of an interrupted batch never mix with the
      // next one.
      StatusApiMessage.Begin -> collecting.clear()
      is StatusApiMessage.End -> {
        // End is kept as the last element, because yieldChanges reads the index time and HEAD from
        // it.
        pending = collecting.toList() + msg
        collecting.clear()
        return true
      }
      else -> collecting.add(msg)
    }
    return false
  }

  /**
   * Writes the last complete batch, if one is waiting, in the running change (it must be called inside
   * one); the index time of the batch, or null.
   */
  fun yieldChanges(): Long? {
    val change = checkNotNull(Db.currentChangeScope()) { "yieldChanges runs inside a change" }
    // The batch is taken and cleared before the existence check, so a batch for a deleted
    // repository is dropped rather than kept for later.
    val batch = pending ?: return null
    pending = null
    if (!change.exists(repository)) return null
    val end = batch.last() as StatusApiMessage.End
    with(change) {
      applyFiles(batch.filterIsInstance<StatusApiMessage.File>(), end.indexMTime)
      applyConflicts(batch.filterIsInstance<StatusApiMessage.Conflict>())
      updateHead(repository, end.headRefname, end.headOid, end.headShortOid)
    }
    return end.indexMTime
  }

  private fun address(path: String): FileAddress = repository.worktree.resolveChild(path)

  private fun ChangeScope.applyFiles(files: List<StatusApiMessage.File>, indexMTime: Long) {
    val seen = HashSet<FileAddress>()
    for (file in files) {
      val address = address(file.path)
      seen.add(address)
      val staged = GitStatusWithTimestamp(file.staged, indexMTime)
      val unstaged = GitStatusWithTimestamp(file.unstaged, indexMTime)
      val oldAddress = file.oldPath?.let(::address)
      val existing = FileStatusEntity.of(address)
      if (existing == null) {
        new(FileStatusEntity) {
          it[FileStatusEntity.repoAttr] = repository
          it[FileStatusEntity.addressAttr] = address
          it[FileStatusEntity.oldAddressAttr] = oldAddress
          it[FileStatusEntity.gitStagedAttr] = staged
          it[FileStatusEntity.gitUnstagedAttr] = unstaged
          // Equal index times: the git status wins until a command makes a newer speculative one.
          it[FileStatusEntity.speculativeStagedAttr] = staged
          it[FileStatusEntity.speculativeUnstagedAttr] = unstaged
        }
      }
      else {
        // Only what differs is written, so a repeated batch changes nothing.
        if (existing.oldAddress != oldAddress) existing[FileStatusEntity.oldAddressAttr] = oldAddress
        if (existing[FileStatusEntity.gitStagedAttr] != staged) existing[FileStatusEntity.gitStagedAttr] = staged
        if (existing[FileStatusEntity.gitUnstagedAttr] != unstaged) existing[FileStatusEntity.gitUnstagedAttr] = unstaged
      }
    }
    // A file missing from the batch is unchanged; one a command is still working on keeps its entity.
    for (status in entities(FileStatusEntity.repoAttr, repository)) {
      if (status.address in seen) continue
      if (status.busy) {
        // The entity stays, but its git status still drops to Unchanged at this batch's index
        // time.
        status[FileStatusEntity.gitStagedAttr] = GitStatusWithTimestamp(GitFileStatus.Unchanged, indexMTime)
        status[FileStatusEntity.gitUnstagedAttr] = GitStatusWithTimestamp(GitFileStatus.Unchanged, indexMTime)
      }
      else {
        delete(status)
      }
    }
  }

  private fun ChangeScope.applyConflicts(conflicts: List<StatusApiMessage.Conflict>) {
    val seen = HashSet<FileAddress>()
    for (conflict in conflicts) {
      val address = address(conflict.path)
      seen.add(address)
      val existing = entity(ConflictEntity.addressAttr, address)
      if (existing == null) {
        new(ConflictEntity) {
          it[ConflictEntity.addressAttr] = address
          it[ConflictEntity.repositoryAttr] = repository
          it[ConflictEntity.sidesAttr] = conflict.sides
        }
      }
      else if (existing.sides != conflict.sides) {
        existing[ConflictEntity.sidesAttr] = conflict.sides
        // the next stop of a rebase may conflict on the same file: its view loads the new sides
        entity(GitConflictDiffEntity.conflictAttr, existing)?.let { delete(it) }
      }
    }
    entities(ConflictEntity.repositoryAttr, repository).filter { it.address !in seen }.forEach { delete(it) }
  }
}

/**
 * Points the HEAD of [repository] at the branch [refname] (null: detached at [oid]); the ref's commit
 * becomes [oid] (null before the first commit).
 */
fun ChangeScope.updateHead(repository: RepositoryEntity, refname: String?, oid: Oid?, shortOid: String?) {
  // Without a short oid the first seven characters of the full oid are used; for example,
  // "a1b2c3d4e5" gives "a1b2c3d".
  val commit = oid?.let { upsertCommit(repository, it, shortOid ?: it.oid.take(7)) }
  val head: GitRefEntity = if (refname != null) {
    // One refname can exist in several repositories, so the match is narrowed to this repository.
    val branch = entities(GitBranchEntity.refnameAttr, refname).firstOrNull { it.repository == repository }
                 ?: new(GitBranchEntity) {
                   it[GitRefEntity.repositoryAttr] = repository
                   it[GitBranchEntity.refnameAttr] = refname
                   // The upstream is read only here, when this code creates the branch entity.
                   it[GitBranchEntity.remoteAttr] = findBranch(repository, refname)?.upstreamBranch()
                 }
    // Written only when it differs, so a repeated HEAD leaves the database untouched.
    if (branch.commit != commit) branch[GitBranchEntity.commitAttr] = commit
    branch
  }
  else {
    // A detached HEAD points at the commit itself. With neither a branch nor a commit, HEAD is
    // left as it was.
    commit ?: return
  }
  // A new repository has no HEAD yet, so it is read as optional.
  if (repository.getOptional(RepositoryEntity.headAttr) != head) repository[RepositoryEntity.headAttr] = head
}
