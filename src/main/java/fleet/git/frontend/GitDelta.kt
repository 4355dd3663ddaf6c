package fleet.git.frontend

import fleet.api.FileAddress
import fleet.diff.frontend.Delta
import fleet.frontend.VcsStatus
import fleet.git.protocol.GitFileStatus

/**
 * A changed file of a repository as a deltas view shows it: the working copy changes, the changes of
 * the commit being amended, the changes of a commit.
 */
interface GitDelta : Delta {
  override val path: FileAddress
  val oldPath: FileAddress?
  val status: GitFileStatus
  val repository: RepositoryEntity

  /**
   * Computed from status on every read and never stored, so it follows status.
   */
  val vcsStatus: VcsStatus
    get() = status.toVcsStatus()
}
