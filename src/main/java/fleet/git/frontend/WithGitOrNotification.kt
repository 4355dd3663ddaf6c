package fleet.git.frontend

import fleet.git.common.GitBinary
import fleet.kernel.change

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block] with the repository's git (see [withGit]). A failure is not thrown: it shows an error
 * notification naming [reason] and gives null. Cancellation is still thrown.
 */
suspend fun <T> withGitOrNotification(repository: RepositoryEntity, reason: String, block: suspend (GitBinary) -> T): T? =
  try {
    withGit(repository, reason) { block(this) }
  }
  catch (e: CancellationException) {
    // Caught first because CancellationException is itself an Exception; the next catch would
    // otherwise turn a cancel into an error notification.
    throw e
  }
  catch (e: Exception) {
    change { createGitErrorNotification("Failed to $reason", e.message) }
    null
  }
