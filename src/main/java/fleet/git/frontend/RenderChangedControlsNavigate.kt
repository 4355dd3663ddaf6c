/*
 * Builds a click handler that runs the Navigate action for one changed file. It fills the action
 * context like the revert handler does: VCS status, a ContextFile for the file's address, and
 * navigation data with dismissPopup = false. View locations are resolved lazily through
 * stageableItemViewLocations.
 */
package fleet.git.frontend

import fleet.diff.frontend.ChangedItem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.NavigationActionId
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import noria.model.performAction
import noria.ui.events.HandlerScope

/**
 * The item must be a StageableFile; otherwise the cast throws when the handler is invoked.
 */
internal fun renderChangedControlsNavigate(item: ChangedItem): HandlerScope.() -> Unit {
  return {
    performAction(
      actionContext.put(
        GitDataKeys.fileStatuses,
        listOf((item as StageableFile).vcsStatus),
        GitDataKeys.fileStatuses
      )
        .put(
          FleetDataKeys.files,
          listOf(ContextFile(item.fileAddress, ContextFileType.File)),
          FleetDataKeys.files
        )
        .put(
          NavigationDataKeys.navigationData, NavigationData(
          dismissPopup = false
        ) { actionContext ->
          stageableItemViewLocations(item, actionContext)
        }, NavigationDataKeys.navigationData
        ), NavigationActionId.Navigate.id)
  }
}
