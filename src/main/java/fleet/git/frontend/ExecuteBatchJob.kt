/*
 * Runs the callback on a batch of git commands inside the repository's withGit block, with the
 * received GitBinary as receiver.
 */
package fleet.git.frontend

import fleet.git.common.GitBinary
import kotlinx.coroutines.CoroutineScope

private class ExecuteBatchJob(private val executor: RepositoryCommandsExecutor, private val f: suspend (GitBinary, List<GitCommand>) -> Unit, private val batch: List<GitCommand>) : suspend (CoroutineScope) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope): Any? {
    return executor.repository.withGit {
      f(this, batch)
    }
  }

}
