package fleet.git.frontend

import fleet.git.protocol.ProtocolBranchMessage
import fleet.kernel.change
import kotlinx.coroutines.flow.FlowCollector

/**
 * A branch message collector that applies each incoming message to the branches
 * in its own kernel [change] block.
 */
internal class BranchMessageCollector(private val holder: GitBranchesState,
                                      private val repository: RepositoryEntity) : FlowCollector<ProtocolBranchMessage> {
  /**
   * Each message gets its own change, so updates show up one by one rather than per batch.
   */
  override suspend fun emit(msg: ProtocolBranchMessage) {
    change { branchMessageChange(this, msg, holder, repository) }
  }
}
