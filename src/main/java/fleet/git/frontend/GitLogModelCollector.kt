package fleet.git.frontend

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads commits into the list whenever the flow emits.
 */
internal class GitLogModelCollector(
  private val list: GitCommitListEntity,
  private val commit: GitCommitEntity,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // With a commit hint a single commit is loaded in one batch
    val (pageSize, isSingleBatch) = list.commitHint?.let { 1 to true } ?: (logViewPageSize to false)
    // Each emitted Unit triggers a reload, with 1 commit per page when a hint is set, otherwise
    // 100.
    loadCommits(list, pageSize, isSingleBatch,
                GitLogModelCallback(list, commit))
  }
}
