/*
 * Builds a click handler that runs the Git revert action for one changed file. It puts three
 * entries into the action context: the file's VCS status, the file's address as a ContextFile, and
 * navigation data whose view locations come from stageableItemViewLocations.
 */
package fleet.git.frontend

import fleet.diff.frontend.ChangedItem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import fleet.frontend.ui.triggers.GitActionId
import noria.model.performAction
import noria.ui.events.HandlerScope

/**
 * The item must be a StageableFile, or the cast throws ClassCastException when the handler runs.
 */
internal fun renderChangedControlsRevert(item: ChangedItem): HandlerScope.() -> Unit {
  return {
    // The navigation lambda computes view locations from the context it is given, not from the
    // handler's context.
    performAction(
      actionContext.put(GitDataKeys.fileStatuses, listOf((item as StageableFile).vcsStatus), GitDataKeys.fileStatuses)
        .put(FleetDataKeys.files, listOf(ContextFile(item.fileAddress, ContextFileType.File)), FleetDataKeys.files)
        .put(
          NavigationDataKeys.navigationData, NavigationData(
          dismissPopup = false
        ) { actionContext ->
          stageableItemViewLocations(item, actionContext)
        }, NavigationDataKeys.navigationData
        ), GitActionId.GitRevert.id)
  }
}
