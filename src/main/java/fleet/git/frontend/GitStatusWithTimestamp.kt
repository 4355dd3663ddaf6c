package fleet.git.frontend

import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.util.UID

/**
 * A file status with the modification time of the index it belongs to; 0 for a speculative status
 * that no git run has confirmed yet (see FileStatusEntity).
 */
data class GitStatusWithTimestamp(val status: GitFileStatus, val indexMTime: Long = 0)

/**
 * The one status a list shows for the file: a conflict first, then the working tree change, then the
 * staged one.
 */
fun FileStatusEntity.toSimpleStatus(): GitFileStatus = when {
  /**
   * A conflict on either side wins, so a file whose conflict is resolved on one side only still
   * shows as conflicted.
   */
  staged.status == GitFileStatus.Conflict || unstaged.status == GitFileStatus.Conflict -> GitFileStatus.Conflict
  /**
   * Staged Added and unstaged Unchanged show Added; staged Added and unstaged Modified show
   * Modified.
   */
  unstaged.status != GitFileStatus.Unchanged -> unstaged.status
  else -> staged.status
}

/**
 * Checked when all of the file's change is staged, unchecked when none is, partial otherwise.
 */
fun FileStatusEntity.toCheckboxState(): CheckboxState = when {
  // Tested first, so a file with neither side changed is unchecked.
  staged.status == GitFileStatus.Unchanged -> CheckboxState.Unchecked
  unstaged.status == GitFileStatus.Unchanged -> CheckboxState.Checked
  else -> CheckboxState.Partial
}

/**
 * Stages ([staged] = true) or unstages [files]: the statuses change speculatively at once, then one
 * command per repository goes to its queue; the queue confirms or rolls back the speculative state.
 */
suspend fun toggleStatus(files: List<FileStatusEntity>, staged: Boolean) {
  // One request id per repository, shared by the speculative state of its files and its command,
  // so the queue can settle them together.
  files.groupBy { it.repo }.forEach { (repository, repositoryFiles) ->
    val requestId = UID.random()
    // A file whose change is already all on the side asked for is left out of the command (git
    // refuses a staged deletion's path), unless that leaves none.
    val toggledFiles = repositoryFiles.filter { (if (staged) it.unstaged else it.staged).status != GitFileStatus.Unchanged }
      .ifEmpty { repositoryFiles }
    // Every file of the repository changes speculatively, including those left out of the command.
    change {
      repositoryFiles.forEach { file ->
        with(file) { toggleStatusSpeculative(staged, requestId) }
      }
    }
    // Paths relative to the worktree; a moved file's old path goes with it, so the rename is staged
    // (or unstaged) as a whole.
    val paths = toggledFiles.flatMap { file -> listOfNotNull(file.address, file.oldAddress) }.map { address ->
      address.path.relativeSegmentsTo(repository.worktree.path).joinToString("/")
    }
    // Submitted only after the speculative change is committed.
    repository.submit(if (staged) GitCommand.Stage(requestId, paths) else GitCommand.Unstage(requestId, paths))
  }
}

@JvmName("toggleStatusOfList")
suspend fun List<FileStatusEntity>.toggleStatus(staged: Boolean) {
  // The extension would have the same JVM signature as toggleStatus(List, Boolean), hence its own
  // JVM name.
  toggleStatus(this, staged)
}

/**
 * Marks conflicted [files] resolved: `git add` writes the working tree content ([workDir]) into the
 * index ([index]); with either false nothing changes.
 */
suspend fun toggleStatus(files: List<FileStatusEntity>, workDir: Boolean, index: Boolean) {
  // Only a full resolution stages; anything else is a no-op.
  if (workDir && index) {
    toggleStatus(files, staged = true)
  }
}
