package fleet.git.frontend

import fleet.frontend.VcsStatus
import fleet.git.protocol.GitFileStatus

/**
 * The host's VCS status of a file with this git status.
 */
fun GitFileStatus.toVcsStatus(): VcsStatus = when (this) {
  // The when is exhaustive, so a new GitFileStatus value does not compile until it is mapped here.
  GitFileStatus.Added -> VcsStatus.Added
  GitFileStatus.Modified -> VcsStatus.Modified
  GitFileStatus.Removed -> VcsStatus.Removed
  GitFileStatus.Moved -> VcsStatus.Moved
  GitFileStatus.Conflict -> VcsStatus.Conflicted
  GitFileStatus.Unchanged -> VcsStatus.Unchanged
}
