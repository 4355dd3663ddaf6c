package fleet.git.frontend

import fleet.util.UID

/**
 * Checks out the branch of [item] through the repository's command queue. [target] is the local
 * branch name; for a remote branch [base] is its remote ref, and `git checkout <target>` creates
 * the local branch tracking it when none exists yet. Returns whether git succeeded.
 */
suspend fun checkoutBranch(item: GitBranchesPopupItem.BranchItem, target: String, base: String?): Boolean {
  // base only appears in the log; the command itself carries only target.
  GitQueue.logger.debug("checkout $target${if (base != null) " from $base" else ""} in ${item.repository.worktree}")
  val command = GitCommand.Checkout(UID.random(), target)
  item.repository.submit(command)
  // Suspends until the queue has run the checkout.
  return command.executionSucceeded.await()
}
