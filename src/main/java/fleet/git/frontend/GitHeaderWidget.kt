package fleet.git.frontend

import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.icons.IconKeys
import noria.model.ThemeKey

/**
 * What the branch selector of the window header shows: its [title] and [icon], and the
 * repositories its popup lists ([discoveryResults]; empty while git is being detected).
 */
sealed interface GitHeaderWidget {
  val discoveryResults: List<DiscoveryResult>
  val icon: ThemeKey<String>
  val title: String
}

/** Shown while repositories are still being discovered and none is known yet. */
object DetectingGitWidget : GitHeaderWidget {
  override val discoveryResults: List<DiscoveryResult> = emptyList()
  override val icon: ThemeKey<String> = ThemeKey("icons.vcs.branch")
  override val title: String = "Detecting Git\u2026"
}

/** The header of the first of [discovered] ([headerData]) with the popup listing all of them. */
class GitBranchesWidget(val headerData: HeaderData, discovered: List<DiscoveryResult>) : GitHeaderWidget {
  override val discoveryResults: List<DiscoveryResult> = discovered
  /**
   * Getters rather than stored copies, so icon and title are always read from headerData.
   */
  override val icon: ThemeKey<String> get() = headerData.icon
  override val title: String get() = headerData.title
}

/**
 * What the header shows for a repository: the name of its current ref, an icon (a warning while an
 * operation is in progress) and the repository's location.
 */
internal data class RepositoryResultDetails(val resultBranch: String, val gitIcon: ThemeKey<String>, val url: String?)

/** The header details of [repository], or null when it has gone in the meantime. */
internal fun resultDetails(repository: RepositoryEntity): RepositoryResultDetails? {
  /**
   * The entity may have been removed since it was handed over; then there is nothing to show, and
   * its attributes are not read.
   */
  val repo = repository.takeIfExists() ?: return null
  return RepositoryResultDetails(
    resultBranch = repo.head.presentable(),
    gitIcon = if (repo.inProgressOperation != null) IconKeys.warning else ThemeKey("icons.vcs.branch"),
    url = repo.worktree.path.joinToString(),
  )
}

/**
 * The git directory ([GitDir.value]) of the repository the user worked with last; the branch
 * selector lists it first. Null until one is known.
 */
object LastFocusedRepo {
  /**
   * Read and written from different threads; volatile makes each write visible to the next read
   * without a lock.
   */
  @Volatile
  var address: String? = null
}
