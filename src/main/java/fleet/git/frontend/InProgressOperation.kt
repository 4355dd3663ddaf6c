package fleet.git.frontend

import fleet.git.protocol.VcsCommit

/**
 * A git operation that stopped on conflicts and waits to be continued. For a rebase, [Rebase.ontoCommit]
 * is the commit being rebased onto ("ours") and [Rebase.headName] the branch being rebased.
 */
sealed class InProgressOperation {
  /**
   * Adding a case needs a matching branch in gitCommand, whose when has no else.
   */
  data class CherryPick(val commit: VcsCommit) : InProgressOperation()

  data class Revert(val commit: VcsCommit) : InProgressOperation()

  data class Merge(val commit: VcsCommit) : InProgressOperation()

  /**
   * headName is nullable, so anything that names the rebased branch has to handle null.
   */
  data class Rebase(val ontoCommit: VcsCommit, val commit: VcsCommit, val headName: String?) : InProgressOperation()
}

/** The git command that continues this operation ("cherry-pick" for `git cherry-pick --continue`). */
internal val InProgressOperation.gitCommand: String
  get() = when (this) {
    is InProgressOperation.CherryPick -> "cherry-pick"
    is InProgressOperation.Revert -> "revert"
    is InProgressOperation.Merge -> "merge"
    is InProgressOperation.Rebase -> "rebase"
  }
