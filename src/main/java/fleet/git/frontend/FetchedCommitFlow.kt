/*
 * Presents a flow of graph nodes as a flow of FetchedCommit, converting each node through
 * FetchedCommitCollector while it is collected.
 */
package fleet.git.frontend

import fleet.git.protocol.VcsGraphNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FetchedCommitFlow(private val upstream: Flow<VcsGraphNode>) : Flow<FetchedCommit> {
  override suspend fun collect(collector: FlowCollector<FetchedCommit>) {
    upstream.collect(
      FetchedCommitCollector(collector)
    )
  }

}
