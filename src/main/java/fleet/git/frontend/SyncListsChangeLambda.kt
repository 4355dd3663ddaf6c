/*
 * Rebuilds a repository's local and remote sync commit lists inside one change scope. With a head
 * branch, it reuses or creates the local list, points it at the head branch with an empty
 * presentation, and treats the remote list the same way when a remote branch is found. Without a
 * head branch, both sides are reset to null.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.cascadeDelete

class SyncListsChangeLambda(
  private val headBranch: GitBranchEntity?,
  private val remoteName: String?,
  private val syncLists: GitSyncListsEntity,
  private val repository: RepositoryEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    if (headBranch != null) {
      val remote = remoteName?.let { changeScope.loadBranch(repository, it) }
      val localList = syncLists.local ?: changeScope.createCommitList(repository, headBranch)
      changeScope.set(localList, GitCommitListEntity.repositoryAttr, repository)
      changeScope.set(localList, GitCommitListEntity.refAttr, headBranch)
      changeScope.set(localList, GitCommitListEntity.presentationAttr, CommitGraphLinearPresentation.empty())
      changeScope.resetLocalCommits(syncLists, localList)
      remote
        ?.let { remoteBranch ->
          (syncLists.remote ?: changeScope.createCommitList(repository, remoteBranch))
            .also { remoteList ->
              changeScope.set(remoteList, GitCommitListEntity.repositoryAttr, repository)
              changeScope.set(remoteList, GitCommitListEntity.refAttr, remoteBranch)
              changeScope.set(remoteList, GitCommitListEntity.presentationAttr, CommitGraphLinearPresentation.empty())
            }
            // the remote commit list goes away together with the remote branch
            .also { remoteList -> cascadeDelete(changeScope, remoteBranch, remoteList) }
        }
        .let { remoteList -> changeScope.resetRemoteCommits(syncLists, remoteList) }
    }
    else {
      changeScope.resetLocalCommits(syncLists, null)
      changeScope.resetRemoteCommits(syncLists, null)
    }
  }
}
