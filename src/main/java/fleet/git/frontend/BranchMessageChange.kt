/*
 * Applies one branch protocol message through the caller's change scope. Upserts and deletes
 * update GitBranchesState's branch lists and any matching GitBranchEntity in this repository,
 * while EndOfBatch changes nothing.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.git.protocol.ProtocolBranchMessage

fun branchMessageChange(
  change: ChangeScope,
  msg: ProtocolBranchMessage,
  holder: GitBranchesState,
  repository: RepositoryEntity,
) {
  when (msg) {
    is ProtocolBranchMessage.Upsert -> {
      if (msg.branch.local) {
        change[holder, GitBranchesState.localBranchesAttr] = holder.localBranches.upsert(msg.branch)
      }
      else {
        change[holder, GitBranchesState.remoteBranchesAttr] = holder.remoteBranches.upsert(msg.branch)
      }

      // Only an existing entity for this refname in this repository is touched, and its remote and
      // commit are rewritten only when they differ; no entity is created.
      entities(GitBranchEntity.refnameAttr, msg.branch.refname).singleOrNull { it.repository == repository }?.let { existing ->
        val branch = msg.branch.upstreamBranch()
        if (existing.remote != branch)
          change[existing, GitBranchEntity.remoteAttr] = branch
        if (existing.commit?.id != msg.branch.oid) {
          change[existing, GitBranchEntity.commitAttr] =
            change.upsertCommit(repository, msg.branch.oid, msg.branch.shortOid)
        }
      }
    }

    is ProtocolBranchMessage.Delete -> {
      // A delete does not say whether the ref was local or remote, so both lists remove it.
      change[holder, GitBranchesState.localBranchesAttr] = holder.localBranches.remove(msg.refname)
      change[holder, GitBranchesState.remoteBranchesAttr] = holder.remoteBranches.remove(msg.refname)

      entities(GitBranchEntity.refnameAttr, msg.refname).singleOrNull { it.repository == repository }?.let { existing ->
        change.delete(existing)
      }
    }
    is ProtocolBranchMessage.EndOfBatch -> Unit
  }
}
