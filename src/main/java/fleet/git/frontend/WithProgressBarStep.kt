/*
 * Defers creating a backend progress bar: when invoked, asks the executor to create progress with
 * the stored id, title, message and cancellation token.
 */
package fleet.git.frontend

import fleet.api.BackendProgressId
import fleet.git.common.GitCancellationToken

private class WithProgressBarStep(private val executor: RepositoryCommandsExecutor, private val progressId: BackendProgressId, private val title: String, private val message: String, private val cancellationToken: GitCancellationToken) : suspend () -> Unit {
  override suspend operator fun invoke() {
    executor.createProgress(progressId, title, message, cancellationToken)
  }
}
