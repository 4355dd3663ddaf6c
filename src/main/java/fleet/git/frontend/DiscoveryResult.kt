package fleet.git.frontend

import fleet.frontend.icons.IconKeys
import java.nio.file.Path
import noria.model.ThemeKey

/**
 * What the window header shows: [title] (e.g. the current branch), [status] (its tooltip line) and
 * [icon].
 */
data class HeaderData(val title: String, val status: String, val icon: ThemeKey<String>)

/**
 * The outcome of discovering one repository of the workspace, as the branch selector lists it.
 */
sealed class DiscoveryResult {
  /** The popup items of this repository; [flatten] when several repositories share the popup. */
  abstract fun items(flatten: Boolean): List<GitBranchesPopupItem>

  /**
   * What the window header shows for this repository.
   */
  abstract fun toHeaderData(): HeaderData

  /**
   * A repository on [branch]; [gitIcon] and [url] come from [resultDetails].
   */
  data class Success(
    val gitRepository: RepositoryEntity,
    val branch: String,
    val gitIcon: ThemeKey<String>,
    val url: String?,
  ) : DiscoveryResult() {
    /**
     * With several repositories each starts with a header naming it and its local branches are
     * indented under it. Then: resolve conflicts (while an operation is in progress), the head
     * branch, create branch, fetch, at most [localBranchesLimit] other local branches and the
     * remote branches.
     */
    override fun items(flatten: Boolean): List<GitBranchesPopupItem> = buildList {
      val repository = gitRepository
      if (flatten) {
        // Named by the worktree's last path segment; a path with no segments falls back to the
        // branch.
        add(GitBranchesPopupItem.RepositoryBranchesHeader(repository.worktree.path.lastOrNull() ?: branch, url, gitIcon))
      }
      // Resolve conflicts is offered only while an operation is in progress.
      if (repository.inProgressOperation != null) {
        add(GitBranchesPopupItem.ResolveConflictsAction(repository))
      }
      add(GitBranchesPopupItem.HeadBranchItem(repository))
      add(GitBranchesPopupItem.CreateNewBranchAction(repository))
      add(GitBranchesPopupItem.FetchAction)
      val headRef = (repository.head as? GitBranchEntity)?.refname
      // The head is removed before the limit, so the limit counts only other local branches.
      val local = repository.localBranches().filter { it.refname != headRef }.take(localBranchesLimit)
      if (local.isNotEmpty()) {
        add(GitBranchesPopupItem.RepositoryBranchesHeader("Local Branches"))
        // Indented under the repository header only when several repositories share the popup.
        local.forEach { add(it.toBranchesPopupLocalItem(repository, indent = flatten)) }
      }
      val remote = repository.remoteBranches()
      if (remote.isNotEmpty()) {
        add(GitBranchesPopupItem.RepositoryBranchesHeader("Remote Branches"))
        // Remote branches are listed without a limit.
        remote.forEach { add(it.toBranchesPopupRemoteItem(repository)) }
      }
    }

    /** The operation in progress, if any, else the branch with the repository's location. */
    override fun toHeaderData(): HeaderData =
      gitRepository.inProgressOperation?.toHeaderData() ?: HeaderData(title = branch, status = url ?: "", icon = gitIcon)
  }

  /**
   * A repository at [path] that could not be opened; [branch] holds the error text shown in place
   * of a branch.
   */
  data class Failure(val repositoryName: String, val branch: String, val path: Path) : DiscoveryResult() {
    /**
     * A failed repository lists a single warning header carrying its error text.
     */
    override fun items(flatten: Boolean): List<GitBranchesPopupItem> =
      listOf(GitBranchesPopupItem.RepositoryBranchesHeader(repositoryName, branch, IconKeys.warning))

    /**
     * The error text appears as the header status line.
     */
    override fun toHeaderData(): HeaderData = HeaderData(title = repositoryName, status = branch, icon = IconKeys.warning)
  }
}
