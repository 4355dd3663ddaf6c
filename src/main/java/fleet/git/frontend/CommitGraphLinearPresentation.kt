/*
 * Holds the state of a paged walk that lays the commit graph out as one list: the entries placed
 * so far, the fetched commits still waiting, the commit ids already seen, and the largest log
 * offset read.
 */
package fleet.git.frontend

import fleet.git.protocol.Oid
import fleet.util.PriorityQueue
import fleet.util.bifurcan.List
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

data class CommitGraphLinearPresentation(val result: List<Pair<GitCommitEntity, CommitNodePresentation>>,
                                         val queue: PriorityQueue<FetchedCommit>,
                                         val visited: PersistentSet<Oid>,
                                         val maxLogOffset: Long) {
  companion object {
    /**
     * Starting state: nothing placed, nothing queued, nothing visited, and a log offset of zero.
     */
    fun empty() = CommitGraphLinearPresentation(
      List(),
      // Newest commit first; commits made in the same second keep the order git log gave them.
      PriorityQueue { a, b -> compareValuesBy(a, b, { -it.commit.meta.commiterTimestampSec }, { it.logOffset }) },
      persistentSetOf(),
      0,
    )
  }
}
