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
    fun empty() = CommitGraphLinearPresentation(
      List(),
      PriorityQueue { a, b -> -a.commit.meta.commiterTimestampSec.compareTo(b.commit.meta.commiterTimestampSec) },
      persistentSetOf(),
      0,
    )
  }
}
