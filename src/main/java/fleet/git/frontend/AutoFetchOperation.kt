package fleet.git.frontend

import fleet.git.common.GitOutput
import fleet.kernel.plugins.PluginScope

/**
 * A standalone fetch operation that is used for autofetching.
 */
suspend fun PluginScope.autoFetchOperation(repository: RepositoryEntity, trace: String): GitOutput {
  // Only the trace is set, so every other fetch option keeps its default value.
  val options = GitFetchOptions(
    trace = trace,
  )
  return fetch(repository, options)
}
