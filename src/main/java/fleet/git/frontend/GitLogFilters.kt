package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.fileAttributesOrNull
import fleet.api.resolveChild
import fleet.common.topology.Filesystem
import fleet.compose.theme.components.Text
import fleet.compose.theme.components.modifiers.clickable
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsBranch
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive
import noria.ui.components.list.ListNode

/**
 * The filter inputs of one history tab while it is shown; only the text filter and the chosen
 * author and path reach the commit list, through applyFilters.
 */
data class FiltersState(
  val textFilter: StateCell<TextInputData>,
  val pathFilter: StateCell<TextInputData>,
  val authorFilter: StateCell<List<GitAuthorFilter>>,
  val branchesFilter: StateCell<List<VcsBranch>>,
)

/** Whose commits a commit list shows. */
@Serializable
sealed class GitAuthorFilter {
  /** The button text of the filter. */
  abstract fun presentation(): String

  @Serializable
  data object All : GitAuthorFilter() {
    override fun presentation(): String = "Author"
  }

  /** The repository's configured git user. */
  @Serializable
  data class Me(val name: String, val email: String) : GitAuthorFilter() {
    override fun presentation(): String = "Me"
  }

  /** One of the authors seen in the repository's history. */
  @Serializable
  data class Author(val name: String, val email: String) : GitAuthorFilter() {
    override fun presentation(): String = name
  }
}

/** Which files a commit list is limited to. */
@Serializable
sealed class GitPathFilter {
  /** The label of the filter, relative to [worktree]. */
  abstract fun shortName(worktree: FileAddress): String

  @Serializable
  data object All : GitPathFilter() {
    override fun shortName(worktree: FileAddress): String = "Path"
  }

  /** Commits touching [fileAddress] (a file or a directory of the worktree). */
  @Serializable
  data class Path(@Serializable(with = FileAddressAsText::class) val fileAddress: FileAddress) : GitPathFilter() {
    /**
     * With worktree /p, the file /p/src/a.kt gives "src/a.kt"; the worktree itself gives no
     * segments and so ".".
     */
    override fun shortName(worktree: FileAddress): String =
      fileAddress.path.relativeSegmentsTo(worktree.path).joinToString("/").ifEmpty { "." }
  }
}

/**
 * Each filter button is wrapped in a Box that holds its content.
 */
@Composable
internal fun NoriaContext.branchFilter(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  Box(content = BranchFilterButtonContent(list, pluginScope, filtersState))
}

@Composable
internal fun NoriaContext.authorFilter(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  Box(content = AuthorFilterButtonContent(list, pluginScope, filtersState))
}

@Composable
internal fun NoriaContext.pathFilter(list: GitCommitListEntity, pluginScope: PluginScope, filtersState: FiltersState) {
  Box(content = PathFilterButtonContent(list, pluginScope, filtersState))
}

/** The row text of an author in the author filter popup. */
internal fun authorLabel(filter: GitAuthorFilter): String = when (filter) {
  // The popup row says "All", while the button itself shows "Author" (presentation).
  GitAuthorFilter.All -> "All"
  is GitAuthorFilter.Me -> "Me (${filter.name})"
  is GitAuthorFilter.Author -> "${filter.name} <${filter.email}>"
}

/** The row text of a branch in the branch filter popup: its short name, remote branches with their remote. */
@Suppress("UNUSED_PARAMETER")
internal fun branchLabel(repository: RepositoryEntity, branch: VcsBranch): String =
  branch.refname.removePrefix("refs/heads/").removePrefix("refs/remotes/")

/** The authors of the repository's loaded history other than [localAuthor], by name. */
internal fun fetchAuthorFilters(list: GitCommitListEntity, localAuthor: VcsAuthor?): List<GitAuthorFilter> =
  list.repository.authors
    .filter { it != localAuthor }
    .sortedBy { it.name.lowercase() }
    .map { GitAuthorFilter.Author(it.name, it.email) }

/**
 * Shows the commits of [selected]; choosing one of [initialOptions] (All, Me) works the same way as
 * choosing a fetched author.
 */
@Suppress("UNUSED_PARAMETER")
internal fun onAuthorFilterChange(
  pluginScope: PluginScope,
  initialOptions: List<GitAuthorFilter>,
  list: GitCommitListEntity,
  filtersState: FiltersState,
  selected: GitAuthorFilter,
) {
  // The input state changes at once, so the button shows the choice before the list is updated in
  // the change launched below.
  filtersState.authorFilter.value = listOf(selected)
  pluginScope.launch {
    change {
      applyFilters(list, filtersState) {
        // A single author replaces any earlier choice.
        list[GitCommitListEntity.authorFilterAttr] = selected
      }
    }
  }
}

/** Shows the commits of the branch [selected] of [repository]. */
internal fun onBranchFilterChange(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  repository: RepositoryEntity,
  filtersState: FiltersState,
  selected: VcsBranch,
) {
  // One branch replaces any earlier selection, as for authors.
  filtersState.branchesFilter.value = listOf(selected)
  pluginScope.launch {
    change(BranchFilterPopupLambda(list, repository, selected, filtersState))
  }
}

/**
 * Applies the typed path: empty shows all paths; a path of the worktree that exists becomes the
 * filter and the first recent path; a path that does not exist marks the input as an error.
 */
internal fun onPathFilterChange(
  pluginScope: PluginScope,
  fileAddress: FileAddress,
  fs: Filesystem,
  errorState: StateCell<Boolean>,
  list: GitCommitListEntity,
  filtersState: FiltersState,
  recentPaths: List<GitPathFilter>,
  recentPathsState: StateCell<List<GitPathFilter>>,
) {
  // Whitespace is trimmed first, then slashes: " /src/ " becomes "src".
  val typed = filtersState.pathFilter.readNonReactive().content.trim().trim('/')
  // An empty or all-slash input removes the path filter.
  val filter = if (typed.isEmpty()) {
    GitPathFilter.All
  }
  else {
    val address = fileAddress.resolveChild(typed)
    // A path that does not exist leaves the filter and the recent paths as they were and only
    // marks the input.
    if (fs.fileAttributesOrNull(address.path) == null) {
      errorState.value = true
      return
    }
    GitPathFilter.Path(address)
  }
  // A valid input clears an error left by an earlier one.
  errorState.value = false
  if (filter is GitPathFilter.Path) {
    // The new path goes first, an earlier copy of it is dropped, and at most 10 are kept: choosing
    // a from [b, a, c] gives [a, b, c].
    recentPathsState.value = (listOf(filter) + recentPaths.filter { it != filter }).take(10)
  }
  pluginScope.launch {
    change {
      applyFilters(list, filtersState) {
        list[GitCommitListEntity.pathFilterAttr] = filter
      }
    }
  }
}

/** The key of the recent path at [index]: its path relative to the worktree [fileAddress]. */
internal fun recentPathItem(recentPaths: List<GitPathFilter>, fileAddress: FileAddress, index: Int): String =
  recentPaths[index].shortName(fileAddress)

/** The list node of the recent path at [index] of the path popup: clicking it makes that path the list's filter. */
internal fun selectRecentPath(pluginScope: PluginScope, list: GitCommitListEntity, index: Int): ListNode = ListNode {
  // Read from the list's durable "recentPathsFilter" state, the same list the popup was built
  // from; index must be within it.
  val recentPath = read(durableState(list, "recentPathsFilter") { emptyList<GitPathFilter>() })[index]
  Box(Modifier.clickable {
    pluginScope.launch {
      change {
        // The list may have been deleted between the click and this change; then nothing is
        // written.
        if (list.exists()) list[GitCommitListEntity.pathFilterAttr] = recentPath
      }
    }
  }) {
    Text(recentPath.shortName(list.repository.worktree))
  }
}

/** Points [list] at [selectedBranch]; the repository's head (or no branch) shows the head again. */
internal fun ChangeScope.branchFilterTarget(list: GitCommitListEntity, selectedBranch: GitBranchEntity?, repository: RepositoryEntity) {
  // Storing null rather than the head's entity is what makes the list follow the head again.
  list[GitCommitListEntity.refAttr] = selectedBranch?.takeIf { it != repository.head }
}

/**
 * The branch entity of [repository] named [refname]; made from the branch the branch watcher saw when
 * none is loaded yet, null when the repository has no such branch.
 */
internal fun ChangeScope.loadBranch(repository: RepositoryEntity, refname: String): GitBranchEntity? =
  entities(GitBranchEntity.refnameAttr, refname).firstOrNull { it.repository == repository }
  ?: findBranch(repository, refname)?.let { branch ->
    new(GitBranchEntity) {
      it[GitRefEntity.repositoryAttr] = repository
      it[GitBranchEntity.refnameAttr] = refname
      it[GitBranchEntity.remoteAttr] = branch.upstreamBranch()
      it[GitBranchEntity.commitAttr] = upsertCommit(repository, branch.oid, branch.shortOid)
    }
  }

/** The repositories known to the front end. */
internal fun repositories(): Collection<RepositoryEntity> = RepositoryEntity.all()
