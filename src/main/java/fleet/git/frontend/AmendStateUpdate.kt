/*
 * Loads the changes of the repository's HEAD commit, turns each into a GitAmendDelta for that
 * repository, and stores the list in the amend state in one kernel change.
 */
package fleet.git.frontend

import fleet.git.common.GitBinary
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

suspend fun PluginScope.amendStateUpdate(state: GitAmendState, binary: GitBinary) {
  val repository = state.repository
  val worktree = repository.worktree
  val revisionChanges: GitRevisionChanges = loadRevisionChanges(repository, worktree, GitDiffTarget.Commit(state.repository.head.commit()!!.id))
  val changes = revisionChanges.changes.map {
    GitAmendDelta(
      newPath = it.newPath, oldPath = it.oldPath, status = it.status, repository = state.repository
    )
  }.filter {
    // Elvis binds tighter than !=, so a delta is kept when either path is set and dropped only
    // when both are null.
    it.newPath ?: it.oldPath != null
  }
  change {
    amendStateChange(state, changes)
  }
}
