package fleet.git.frontend

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.frontend.navigation.OpenedView
import fleet.frontend.navigation.ViewOpener
import fleet.frontend.navigation.ViewTypeBuilder
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.Serializable

/**
 * Where the changes tab points: the repository at [Repository.worktree], or no repository yet.
 */
@Serializable
sealed class GitChangesTabLocation {
  @Serializable
  data class Repository(@Serializable(with = FileAddressAsText::class) val worktree: FileAddress) : GitChangesTabLocation()

  @Serializable
  data object Empty : GitChangesTabLocation()
}

/** A changes tab opened without a location shows the first repository that turns up. */
val gitChangesTabDefaultLocation: GitChangesTabLocation = GitChangesTabLocation.Empty

/** The repository whose worktree is [worktree], if it is known. */
fun findRepository(worktree: FileAddress): RepositoryEntity? =
  entity(RepositoryEntity.worktreeAttr, worktree)

/**
 * The Open handler of the changes tab: a new tab for the location's repository (the first known
 * one for [GitChangesTabLocation.Empty]); the tab gets its sync lists once the repository is known.
 */
@Suppress("UNUSED_PARAMETER")
internal fun openGitChangesTab(
  viewType: ViewTypeBuilder<GitChangesTabLocation>,
  pluginScope: PluginScope,
): suspend ViewOpener<GitChangesTabLocation>.(GitChangesTabLocation) -> OpenedView<GitChangesTabLocation> = { location ->
  val tab = change {
    // Empty picks the first known repository, or none when no repository is known.
    val repository = when (location) {
      is GitChangesTabLocation.Repository -> findRepository(location.worktree)
      GitChangesTabLocation.Empty -> RepositoryEntity.all().firstOrNull()
    }
    // A requested worktree is kept even when no repository for it is known yet; for Empty the tab
    // takes the picked repository's worktree, or null.
    val worktree = (location as? GitChangesTabLocation.Repository)?.worktree ?: repository?.worktree
    // Sync lists are attached only when a repository was found; otherwise the tab starts without
    // them.
    createEmptyGitChangesTab(worktree).also { tab ->
      repository?.let { updateGitChangesTab(tab, it) }
    }
  }
  View(tab, GitChangesTabViewBuilder(tab, pluginScope))
}

/** Navigating the open tab to another repository re-targets it (nothing happens for Empty). */
internal fun navigationSupportLambda(tab: GitChangesTabEntity): suspend (GitChangesTabLocation) -> Unit = { location ->
  if (location is GitChangesTabLocation.Repository) {
    change {
      val repository = findRepository(location.worktree)
      // For a worktree with no repository yet, only the selection is stored, and [currentLocation]
      // reports Empty until it resolves.
      if (repository != null) {
        updateGitChangesTab(tab, repository)
      }
      else {
        tab[GitChangesTabEntity.selectedRepositoryAttr] = location.worktree
      }
    }
  }
}

/**
 * Reports the same value as the persistent location.
 */
internal fun currentLocationLambda(tab: GitChangesTabEntity): () -> GitChangesTabLocation = { tab.currentLocation() }

/**
 * Never null here, although the type allows it.
 */
internal fun persistentLocationLambda(tab: GitChangesTabEntity): () -> GitChangesTabLocation? = { tab.currentLocation() }

/** The changes tab stays open until the user closes it. */
internal val canBeAutomaticallyClosedCheck: () -> Boolean = { false }
