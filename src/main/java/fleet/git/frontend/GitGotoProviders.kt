package fleet.git.frontend

import fleet.api.FileAddress
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.ui.gotoPanel.GotoItem
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsGraphQuery
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import noria.model.ActionContext

/** The goto panel that asks for the name of a new branch (see [GitDataKeys.newBranchStart]). */
val gitNewBranchFactoryID: GotoProviderFactory.ID = GotoProviderFactory.ID("git.newBranch")

/** The goto panel that picks a repository. */
val gitSelectRepoFactoryID: GotoProviderFactory.ID = GotoProviderFactory.ID("git.selectRepository")

/** The goto panel that picks the branch a file or directory is compared with. */
val gitCompareWithBranchProviderId: GotoProviderFactory.ID = GotoProviderFactory.ID("git.compareWithBranch")

/** The goto panel that picks the commit a file or directory is compared with. */
val gitCompareWithCommitProviderId: GotoProviderFactory.ID = GotoProviderFactory.ID("git.compareWithCommit")

/**
 * Provides the entry of the new-branch panel: the typed name becomes a branch of the context's
 * repository, started at [GitDataKeys.newBranchStart] (HEAD when the context has none), and is
 * checked out. Registered under [gitNewBranchFactoryID].
 */
class GitNewBranchFactory(val pluginScope: PluginScope) : GotoProviderFactory {
  override fun items(actionContext: ActionContext, query: String): List<GotoItem> {
    val repository = actionContext[GitDataKeys.repositoryEntityKey] ?: return emptyList()
    val start = actionContext[GitDataKeys.newBranchStart]
    // A blank query offers no item, so a branch with an empty name is never created.
    val name = query.trim().takeIf { it.isNotEmpty() } ?: return emptyList()
    return listOf(GotoItem("Create branch '$name'" + (start?.let { " from '${it.name}'" } ?: "")) {
      pluginScope.launch {
        // listOfNotNull drops a missing start, so checkout -b then starts the branch at HEAD.
        repository.withGit { withErrorNotification { exec("checkout", listOfNotNull("-b", name, start?.oid), repository.worktree) } }
      }
    })
  }
}

/**
 * Provides the repositories of the workspace whose name holds the query; the chosen one becomes the
 * repository the user works with ([LastFocusedRepo]), which the branch selector lists first.
 * Registered under [gitSelectRepoFactoryID].
 */
class GitSelectRepoFactory(val pluginScope: PluginScope) : GotoProviderFactory {
  override fun items(actionContext: ActionContext, query: String): List<GotoItem> =
    RepositoryEntity.all().filter { it.worktree.path.lastOrNull().orEmpty().contains(query.trim(), ignoreCase = true) }.map { repository ->
      GotoItem(repository.worktree.path.lastOrNull() ?: repository.worktree.path.joinToString()) {
        // The git dir is stored, not the worktree.
        LastFocusedRepo.address = repository.gitDir.value
      }
    }
}

/**
 * Provides the remote branches whose name holds the query; the chosen one becomes the upstream of the
 * context's local branch ([GitDataKeys.branchRef], the head branch when it names none).
 */
class GitSelectRemoteBranchProviderFactory(val pluginScope: PluginScope) : GotoProviderFactory {
  override fun items(actionContext: ActionContext, query: String): List<GotoItem> {
    val repository = actionContext[GitDataKeys.repositoryEntityKey] ?: return emptyList()
    // A full refname is cut to the branch name, and removePrefix leaves other names as they are.
    // With no branchRef and a head that is not a branch, nothing is offered.
    val local = (actionContext[GitDataKeys.branchRef] ?: (repository.head as? GitBranchEntity)?.refname)?.removePrefix("refs/heads/")
                ?: return emptyList()
    return repository.remoteBranches().filter { it.presentable().contains(query.trim(), ignoreCase = true) }.map { branch ->
      GotoItem(branch.presentable()) {
        pluginScope.launch {
          // The upstream is set by the branch's presentable name.
          repository.withGit { withErrorNotification { exec("branch", listOf("--set-upstream-to=${branch.presentable()}", local), repository.worktree) } }
        }
      }
    }
  }
}

/** The file or directory of the context that is compared, with its repository. */
private fun ActionContext.comparedFile(): Pair<FileAddress, RepositoryEntity>? {
  val file = this[FleetDataKeys.files]?.firstOrNull()?.address ?: return null
  // Only the first file of a selection is compared; a file outside any repository offers nothing.
  return repositoryOf(file)?.let { file to it }
}

/**
 * Provides the local and remote branches whose name holds the query; the chosen one is compared with
 * the working tree below the context's file. Registered under [gitCompareWithBranchProviderId].
 */
class GitCompareWithBranchProviderFactory(val pluginScope: PluginScope) : GotoProviderFactory {
  override fun items(actionContext: ActionContext, query: String): List<GotoItem> {
    val (file, repository) = actionContext.comparedFile() ?: return emptyList()
    return (repository.localBranches() + repository.remoteBranches()).filter { it.presentable().contains(query.trim(), ignoreCase = true) }.map { branch ->
      GotoItem(branch.presentable()) {
        pluginScope.launch { showComparison(repository, file, "${file.path.lastOrNull()} \u2194 ${branch.presentable()}", GitDiffTarget.Between(branch.oid, null)) }
      }
    }
  }
}

/**
 * Provides the commits of the context file's repository whose hash or subject holds the query, newest
 * first (the last [COMMITS] of HEAD are loaded once per head); the chosen one is compared with the
 * working tree below the file. Registered under [gitCompareWithCommitProviderId].
 */
class GitCompareWithCommitProviderFactory(val pluginScope: PluginScope) : GotoProviderFactory {
  /** The commits loaded from each head, by repository and head. */
  private val loadedHeads = java.util.concurrent.ConcurrentHashMap<Pair<RepositoryEntity, Oid?>, Set<Oid>>()

  override fun items(actionContext: ActionContext, query: String): List<GotoItem> {
    val (file, repository) = actionContext.comparedFile() ?: return emptyList()
    // Null when HEAD has no commit; no load starts then, and the panel offers no commits.
    val head = repository.head.commit()?.id
    // putIfAbsent stores the empty set before the load starts, so concurrent calls for one head
    // launch a single load; until it finishes, the panel offers no commits.
    if (head != null && loadedHeads.putIfAbsent(repository to head, emptySet()) == null) {
      pluginScope.launch {
        val commits = repository.withGit { log(repository, VcsGraphQuery(GitRef.Commit(head)), COMMITS).toList() }
        // This replaces the empty placeholder with the ids loaded from this head.
        loadedHeads[repository to head] = commits.map { (commit, _) -> commit.oid }.toSet()
        // The commits are upserted in one change after their ids are stored.
        change { commits.forEach { (commit, _) -> upsertCommit(repository, commit) } }
      }
    }
    val loaded = loadedHeads[repository to head].orEmpty()
    return GitCommitEntity.all()
      .filter { it.repository == repository && it.meta != null && it.id in loaded }
      .filter { it.id.oid.startsWith(query.trim()) || it.meta!!.oneLiner.contains(query.trim(), ignoreCase = true) }
      .sortedByDescending { it.meta!!.commitTimestamp }
      .map { commit ->
        GotoItem("${commit.short} ${commit.meta!!.oneLiner}") {
          pluginScope.launch { showComparison(repository, file, "${file.path.lastOrNull()} \u2194 ${commit.short}", GitDiffTarget.Between(commit.id, null)) }
        }
      }
  }
}

/**
 * The most commits loaded per head; older commits are never offered.
 */
private const val COMMITS = 100
