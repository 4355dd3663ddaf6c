package fleet.git.frontend

import fleet.git.common.GitBinary
import fleet.git.common.withLocked

/** Runs [body] with the repository's git, one caller at a time (see [withLocked]). */
suspend fun <T> RepositoryEntity.withGit(body: suspend GitBinary.() -> T): T =
  shared.withLocked { git -> git.body() }

/** Like [RepositoryEntity.withGit]; [reason] names the work in the log. */
suspend fun <T> withGit(repository: RepositoryEntity, reason: String, body: suspend GitBinary.() -> T): T {
  // Logged before the lock is taken, so a caller still waiting behind another git call already
  // shows in the log with its reason.
  GitQueue.logger.debug("git for ${repository.worktree}: $reason")
  return repository.withGit(body)
}
