package fleet.git.frontend

import fleet.api.FileAddress
import fleet.frontend.VcsStatus
import fleet.git.protocol.GitFileStatus

/**
 * A working-copy change of the git diff view: the delta of one file status entity, with the
 * file's combined (staged and unstaged) status.
 */
data class GitChangesDelta(val changes: FileStatusEntity) : GitDelta {
  override val path: FileAddress get() = changes.address
  override val oldPath: FileAddress? get() = changes.oldAddress
  /**
   * Recomputed from the entity on every read, so it follows the file's current status; [vcsStatus]
   * is derived from it.
   */
  override val status: GitFileStatus get() = changes.toSimpleStatus()
  override val vcsStatus: VcsStatus get() = status.toVcsStatus()
  override val repository: RepositoryEntity get() = changes.repo
}
