package fleet.git.frontend

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.FileAddress
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.tab
import fleet.frontend.navigation.ViewTypeId
import fleet.frontend.navigation.viewEntity
import fleet.frontend.navigation.viewType
import fleet.git.protocol.GitRef
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitState
import noria.ui.components.split.splitView

/** Where the history tab points: the log of a repository, optionally highlighting one commit. */
@Serializable
sealed class GitHistoryTabLocation {
  @Serializable
  data class Repository(@Serializable(with = FileAddressAsText::class) val repository: FileAddress, @Contextual val highlight: GitRef? = null) : GitHistoryTabLocation()
}

/**
 * The id this view type is registered under in registerGitHistoryTabViewType.
 */
val gitHistoryTabTypeId: ViewTypeId<GitHistoryTabLocation> = ViewTypeId("git.history")

/** The history (log) tab of one repository: its commit list, its filter state and the list settings it shares with other logs. */
data class GitHistoryTabEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitHistoryTabEntity>(GitHistoryTabEntity::class, ::GitHistoryTabEntity) {
    /**
     * The list and the filter state belong to this tab alone and go when it is deleted.
     */
    val listAttr = requiredRef<GitCommitListEntity>("list", RefFlags.CASCADE_DELETE)
    val filtersAttr = requiredRef<GitHistoryTabFiltersStateEntity>("filters", RefFlags.CASCADE_DELETE)
    /**
     * No cascade: these settings are shared by every history tab (logListSettings), so deleting
     * one tab must not remove them.
     */
    val listSettingsAttr = requiredRef<GitCommitListSettingsEntity>("listSettings")
  }

  val list: GitCommitListEntity by listAttr
  val filters: GitHistoryTabFiltersStateEntity by filtersAttr
  val listSettings: GitCommitListSettingsEntity by listSettingsAttr

  /** The layout of the tab showing this entity, once it is shown. */
  val layout: LayoutEntity? get() = viewEntity()?.tab()?.layout
}

/** The filter state of a history tab; the filters themselves live on its commit list. */
data class GitHistoryTabFiltersStateEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitHistoryTabFiltersStateEntity>(GitHistoryTabFiltersStateEntity::class, ::GitHistoryTabFiltersStateEntity)
}

/** Test data keys of the log view. */
object GitLogViewTestKeys {
  /** The filters row of the log tab. */
  const val LogTabFocus: String = "git.log.tab.focus"

  /** The commit list of the log tab. */
  const val logFocus: String = "git.log.focus"
}

/** The split between the commits and the selected commit's details, at first. */
internal fun gitLogSplitStateDefault(): SplitState = SplitState(0.6f)

/** The scroll position of a log's commit list, kept per list. */
class GitLogScrollKey {
  var firstVisibleIndex: Int = 0
}

/** The commits list of a history tab, with its filters and loading indicator. */
@Composable
internal fun NoriaContext.CommitsView(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  tab: GitHistoryTabEntity,
  model: CommitsModel,
  focusRequester: FocusRequester,
) {
  // GitLogFirstContent builds the content; applying it to this context draws it here.
  GitLogFirstContent(pluginScope, list, tab, model, focusRequester)(this)
}

/** Two panes one above the other; [content] draws both. */
@Suppress("UNUSED_PARAMETER")
internal fun NoriaContext.VerticalSplit(state: StateCell<SplitState>, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  splitView(SplitDirection.VERTICAL, state = state) { first(content) }
}

/** Two panes side by side; [content] draws both. */
@Suppress("UNUSED_PARAMETER")
internal fun NoriaContext.HorizontalSplit(state: StateCell<SplitState>, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  splitView(SplitDirection.HORIZONTAL, state = state) { first(content) }
}

/** The commit list settings shared by every history tab, created once. */
private fun ChangeScope.logListSettings(): GitCommitListSettingsEntity =
  GitLogViewSettingsEntity.singleOrNull()?.commitListSettings
  ?: createCommitListSettings().also { settings ->
    new(GitLogViewSettingsEntity) {
      // Created on the first opening of a log; every later tab finds it through singleOrNull and
      // shares it.
      it[GitLogViewSettingsEntity.CommitListSettingsAttr] = settings
    }
  }

/** Registers the history tab: one tab per opened location, showing the repository's log from its head. */
internal fun ContributionScope.registerGitHistoryTabViewType(pluginScope: PluginScope) {
  viewType(gitHistoryTabTypeId, GitHistoryTabLocation.serializer()) {
    displayName = "Git Log"
    tooltipText = "Git Log"
    icon = IconKeys.Vcs.vcs
    defaultPosition = ToolPosition.BottomPanel
    Open { location ->
      val repositoryLocation = location as GitHistoryTabLocation.Repository
      val tab = change {
        // Opening fails with an exception when no known repository has this worktree.
        val repository = RepositoryEntity.all().firstOrNull { it.worktree == repositoryLocation.repository }
                         ?: error("No git repository at ${repositoryLocation.repository}")
        new(GitHistoryTabEntity) {
          // Only a commit is highlighted; any other kind of ref opens the log without a hint.
          it[GitHistoryTabEntity.listAttr] = createCommitList(repository, commitHint = repositoryLocation.highlight as? GitRef.Commit)
          it[GitHistoryTabEntity.filtersAttr] = new(GitHistoryTabFiltersStateEntity)
          it[GitHistoryTabEntity.listSettingsAttr] = logListSettings()
        }
      }
      View(tab) {
        location {
          // Built from the tab's list each time, so it follows the repository and hint that
          // onNavigate set.
          GitHistoryTabLocation.Repository(tab.list.repository.worktree, tab.list.commitHint)
        }
        // a navigation re-targets the open log to the location's repository and highlights its commit
        onNavigate { newLocation ->
          val repositoryLocation = newLocation as GitHistoryTabLocation.Repository
          // As when opening, a ref that is not a commit clears the highlight.
          val highlight = repositoryLocation.highlight as? GitRef.Commit
          change {
            // A location whose repository is unknown keeps the list on its current repository, but
            // the highlight below is still applied.
            RepositoryEntity.all().firstOrNull { it.worktree == repositoryLocation.repository }?.let { repository ->
              RepoSelectorContent(tab.list, tab.filters)(this, repository)
            }
            tab.list[GitCommitListEntity.commitHintAttr] = highlight
            // The text filter is the commit's full hash, so the list narrows to that commit; with
            // no commit it is emptied, so an earlier highlight's filter does not linger.
            tab.list[GitCommitListEntity.textFilterAttr] = highlight?.oid?.oid ?: ""
          }
        }
        Renderer {
          gitLogView(pluginScope, tab, tab.list)
        }
      }
    }
  }
}
