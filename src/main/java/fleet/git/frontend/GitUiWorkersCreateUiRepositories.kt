/*
 * Opens changes and history tabs for each repository whose worktree is not yet known, then records
 * it as known so repeated calls skip it.
 */
package fleet.git.frontend

import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.kernel.change

suspend fun openRepositoryTabs(
  knownRepositories: KnownRepositoriesEntity,
  repositories: Set<RepositoryEntity>,
) {
  val showOpts = ShowOpts(workspaceScope = false, startClock = true, pushToHistory = false, codeRef = lastFocusedWindow())
  repositories
    .filter { repository ->
      repository.worktree !in knownRepositories.worktrees
    }
    .forEach { repository ->
      navigate(gitChangesTabViewTypeId, GitChangesTabLocation.Repository(repository.worktree), showOpts)
      navigate(gitHistoryTabTypeId, GitHistoryTabLocation.Repository(repository.worktree), showOpts)
      // Runs per repository inside the loop, after both navigate calls, not as one batch.
      change(KnownRepositoryChange(knownRepositories, repository))
    }
}
