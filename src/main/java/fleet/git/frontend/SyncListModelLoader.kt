/*
 * Fills a commit list by building a git graph query from the list's branch and, if a counterpart
 * list is given, from that list's branch too. When both branches exist, the query asks for a diff
 * between them. When only the list's branch exists, it asks for commits that are not on any
 * remote. In every other case nothing is loaded.
 */
package fleet.git.frontend

import fleet.git.protocol.GitRef
import fleet.git.protocol.VcsGraphQuery

import kotlinx.coroutines.CoroutineScope

class SyncListModelLoader(
  private val list: GitCommitListEntity,
  private val counterPart: GitCommitListEntity?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val listBranch = list.getBranch()
    val counterPartBranch = counterPart?.getBranch()
    val query: VcsGraphQuery? = when {
      // Only the counterpart branch's existence is checked here, not its commit.
      listBranch.commit != null && counterPartBranch != null -> {
        VcsGraphQuery(ref = GitRef.Diff(counterPartBranch.presentable(), listBranch.presentable()))
      }

      listBranch.commit != null -> {
        // Only commits that are not reachable from any remote branch
        VcsGraphQuery(
          ref = listBranch.asRef(),
          trailingArgs = listOf("--not", "--remotes")
        )
      }

      else -> null
    }
    // There is no cap on the commit count, and the query supplier returns the same prebuilt query
    // on each call.
    query?.let { graphQuery -> loadCommits(list, Int.MAX_VALUE, true, { graphQuery }) }
  }
}
