/*
 * Adapts graph nodes into FetchedCommit values, copying each node's commit and log offset, marking
 * it as not fetched singly, and emitting it downstream.
 */
package fleet.git.frontend

import fleet.git.protocol.VcsGraphNode
import kotlinx.coroutines.flow.FlowCollector

internal class FetchedCommitCollector<T>(
  private val downstream: FlowCollector<FetchedCommit>
) :
  FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit(
      FetchedCommit(
        commit = (value as VcsGraphNode).commit,
        logOffset = value.logOffset,
        fetchedAsSingleRevision = false,
      )
    )
  }
}
