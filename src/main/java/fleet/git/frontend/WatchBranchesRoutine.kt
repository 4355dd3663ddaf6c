/*
 * Logs the start, then suspends while collecting the host's branch stream for the worktree and
 * applying each message.
 */
package fleet.git.frontend

import fleet.git.protocol.GitHostApi

internal suspend fun watchBranchesRoutine(api: GitHostApi, repository: RepositoryEntity, holder: GitBranchesState) {
  GitWatcher.logger.info { "Start watching branches for ${repository.worktree}" }
  api.branches(repository.worktree.path).collect(BranchMessageCollector(holder, repository))
}
