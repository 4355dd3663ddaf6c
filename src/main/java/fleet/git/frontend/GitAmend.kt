package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.topology.Host
import fleet.git.common.gitBinary
import fleet.git.common.withGit
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.waitFor
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pairs the working copy document of a file with the document of its content in HEAD, the commit an
 * amend replaces; there is one per working copy ([workingCopyAttr] is unique).
 */
data class AmendDocument(override val eid: EID) : Entity {
  val workingCopy: DocumentEntity by workingCopyAttr
  val amendCopy: DocumentEntity by amendCopyAttr

  companion object : EntityType<AmendDocument>(AmendDocument::class, ::AmendDocument) {
    val workingCopyAttr = requiredRef<DocumentEntity>("workingCopy", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val amendCopyAttr = requiredRef<DocumentEntity>("amendCopy", RefFlags.CASCADE_DELETE_BY)
  }
}

/**
 * A file changed by the commit an amend replaces; [newPath] is null for a removed file, [oldPath]
 * for an added one.
 */
data class GitAmendDelta(
  val newPath: FileAddress?,
  override val oldPath: FileAddress?,
  override val status: GitFileStatus,
  override val repository: RepositoryEntity,
) : GitDelta {
  /**
   * An added file has only newPath and a removed file only oldPath; a delta with neither throws
   * when path is read.
   */
  override val path: FileAddress
    get() = newPath ?: oldPath ?: error("an amend delta has neither a new nor an old path")
}

/** Stores the loaded [changes] of HEAD in [state] (nothing when the state is gone). */
fun ChangeScope.amendStateChange(state: GitAmendState, changes: List<GitAmendDelta>) {
  // The state can be deleted while the changes load (amend turned off), in which case the write is
  // skipped.
  if (exists(state)) {
    state[GitAmendState.changesAttr] = changes
  }
}

private fun amendEnabled(): Boolean =
  ChangesViewSettingsEntity.singleOrNull()?.commitSettings?.amend == true

private fun headOf(repository: RepositoryEntity): Oid? =
  if (repository.exists()) repository.head.commit()?.id else null

/**
 * The amend worker: while amend is on, each repository has a [GitAmendState] holding the changes of
 * its HEAD commit, loaded again whenever HEAD moves; turning amend off removes it. A failed load is
 * retried at the next move.
 */
suspend fun updateAmendState(pluginScope: PluginScope) {
  each(RepositoryEntity).launchOnEach { repository ->
    var loadedHead: Oid? = null
    while (true) {
      // Wakes when amend is on and HEAD is a commit other than the loaded one, or when amend is
      // off but a state was loaded and must go.
      waitFor { if (amendEnabled()) headOf(repository).let { it != null && it != loadedHead } else loadedHead != null }
      if (!amendEnabled()) {
        change { entity(GitAmendState.repositoryAttr, repository)?.let(::delete) }
        loadedHead = null
        continue
      }
      // HEAD can lose its commit between the wait and here; the loop then waits again.
      val head = headOf(repository) ?: continue
      val state = change {
        // repositoryAttr is unique, so an existing state of the repository is reused.
        entity(GitAmendState.repositoryAttr, repository) ?: new(GitAmendState) {
          it[GitAmendState.repositoryAttr] = repository
        }
      }
      try {
        pluginScope.amendStateUpdate(state, gitBinary(Host(repository.worktree.hostId)))
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        // keeps the previous changes; the next HEAD move loads them again
      }
      // Set even after a failure, so the same HEAD is not loaded again until HEAD moves.
      loadedHead = head
    }
  }
}

/**
 * The files [target] changes in the repository at [worktree] (`git diff-tree`, a merge against its first
 * parent, or `git diff` between two revisions or a revision and the working tree; renames detected),
 * kept as a [GitRevisionChanges]; a loaded one for the same target is reused. The revision contents
 * are not loaded here ([GitRevisionChanges.contents] stays empty).
 */
suspend fun PluginScope.loadRevisionChanges(repository: RepositoryEntity, worktree: FileAddress, target: GitDiffTarget): GitRevisionChanges {
  // the working tree changes, so a comparison with it is loaded anew
  entities(GitRevisionChanges.RepositoryAttr, repository)
    .firstOrNull { it.target == target && it.directory == worktree && it.loaded && !(target is GitDiffTarget.Between && target.to == null) }
    ?.let { return it }
  // -r lists files inside subdirectories, --root lets a root commit show its files, and -M detects
  // renames. Without a second revision, diff compares against the working tree.
  val (command, arguments) = when (target) {
    is GitDiffTarget.Commit -> "diff-tree" to listOf("--no-commit-id", "--name-status", "-r", "-M", "--root", "--diff-merges=first-parent", target.id.oid)
    is GitDiffTarget.Between -> "diff" to listOfNotNull("--name-status", "-M", target.from.oid, target.to?.oid)
  }
  // A failed run or a non-zero exit throws, and nothing is stored.
  val output = withGit(Host(worktree.hostId)) { git ->
    git.exec(command, arguments, worktree)
  }.getOrThrow().throwIfNonZero()
  fun address(relative: String) = FileAddress(worktree.hostId, worktree.path.resolve(relative))
  // name-status lines are tab-separated, for example "M\tsrc/a.kt" or "R100\told.kt\tnew.kt". Only
  // the first letter counts, so R100 reads as R.
  val changes = output.outputLines().mapNotNull { line ->
    val parts = line.split('\t')
    val code = parts.firstOrNull()?.firstOrNull() ?: return@mapNotNull null
    // Any letter not handled below, such as M or T, counts as Modified.
    when {
      // For a rename the old path is the second field and the new path the third.
      code == 'R' && parts.size >= 3 -> GitCommitDelta(repository, address(parts[2]), address(parts[1]), GitFileStatus.Moved)
      // Lines without a path are dropped; an empty line was already dropped above.
      parts.size < 2 -> null
      code == 'A' -> GitCommitDelta(repository, address(parts[1]), null, GitFileStatus.Added)
      // A removed file uses its own path as both the new and the old path.
      code == 'D' -> GitCommitDelta(repository, address(parts[1]), address(parts[1]), GitFileStatus.Removed)
      // U marks an unmerged path.
      code == 'U' -> GitCommitDelta(repository, address(parts[1]), null, GitFileStatus.Conflict)
      else -> GitCommitDelta(repository, address(parts[1]), null, GitFileStatus.Modified)
    }
  }
  return change {
    new(GitRevisionChanges) {
      it[GitRevisionChanges.RepositoryAttr] = repository
      it[GitRevisionChanges.DirectoryAttr] = worktree
      it[GitRevisionChanges.TargetAttr] = target
      it[GitRevisionChanges.LoadedAttr] = true
      it[GitRevisionChanges.ChangesAttr] = changes
      it[GitRevisionChanges.ContentsAttr] = emptyMap()
    }
  }
}
