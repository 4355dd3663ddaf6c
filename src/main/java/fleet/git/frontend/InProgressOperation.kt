package fleet.git.frontend

import fleet.git.protocol.VcsCommit

/**
 * A git operation that stopped on conflicts and waits to be continued. For a rebase, [Rebase.ontoCommit]
 * is the commit being rebased onto ("ours") and [Rebase.headName] the branch being rebased.
 */
sealed class InProgressOperation {
  data class CherryPick(val commit: VcsCommit) : InProgressOperation()

  data class Revert(val commit: VcsCommit) : InProgressOperation()

  data class Merge(val commit: VcsCommit) : InProgressOperation()

  data class Rebase(val ontoCommit: VcsCommit, val commit: VcsCommit, val headName: String?) : InProgressOperation()
}
