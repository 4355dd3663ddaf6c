/*
 * Opens git diff tabs whose state lives in a database entity holding deltas view state.
 * showDiffView builds a location listing files to expand and navigates to the git changes diff
 * view type. The Open handler waits for diffTabWaitCondition, creates the entity from the
 * location, then wires up a status bar, a navigation handler, a closing policy, a location and a
 * renderer around it. The location records the tab's current expansion as Expand.State, so a later
 * open from that location seeds the new entity through createGitDiffTab's State branch.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.diff.frontend.DeltasViewStateData
import fleet.diff.frontend.DeltasViewStateEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewType
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor

data class GitDiffTabEntity(override val eid: EID) : DeltasViewStateEntity {
  companion object : EntityType<GitDiffTabEntity>(GitDiffTabEntity::class, ::GitDiffTabEntity)
}

/**
 * Runs inside one change transaction: Items build the initial state from a file list, State from a
 * previously captured expansion map.
 */
private suspend fun createGitDiffTab(expand: Expand): GitDiffTabEntity = change {
  new(GitDiffTabEntity) {
    it[DeltasViewStateEntity.deltasViewStateAttr] = when (expand) {
      is Expand.Items -> DeltasViewStateData(expand.items)
      is Expand.State -> DeltasViewStateData(expand.state)
    }
  }
}

fun ContributionScope.registerGitDiffTabViewType(pluginScope: PluginScope) {
  viewType(gitChangesDiffTabViewType, GitChangesDiffTabLocation.serializer()) {
    Open { location ->
      waitFor { diffTabWaitCondition() }
      val tab = createGitDiffTab(location.expand)
      View(tab) {
        statusBar = renderer {
          gitDiffStatusBar(tab.deltasViewState.focus)
        }
        // a repeated navigation to the open tab applies the requested expansion to it
        onNavigate { location ->
          change {
            tab[DeltasViewStateEntity.deltasViewStateAttr] = when (val expand = location.expand) {
              is Expand.Items -> tab.deltasViewState.expand(expand.items)
              is Expand.State -> tab.deltasViewState.setExpanded(expand.state)
            }
          }
        }
        closingPolicy {
          canBeAutomaticallyClosed { true }
        }
        location {
          // Snapshots the live expansion into Expand.State, so reopening from this location
          // restores which entries were expanded instead of the original item list.
          GitChangesDiffTabLocation(Expand.State(tab.deltasViewState.asExpandedMap()))
        }
        Renderer {
          gitDiffView(pluginScope, tab)
        }
      }
    }
  }
}

suspend fun showDiffView(window: WindowEntity, itemsToExpand: List<FileAddress>, preview: Boolean, source: LayoutEntity?) {
  val location = GitChangesDiffTabLocation(Expand.Items(itemsToExpand))
  // A preview request does not re-render a previously closed tab, while a non-preview request
  // does, since renderIfPreviouslyClosed is the negation of preview.
  navigate(gitChangesDiffTabViewType, location, ShowOpts(windowRequest = window, renderIfPreviouslyClosed = !preview, preview = preview, sourceLayout = source))
}
