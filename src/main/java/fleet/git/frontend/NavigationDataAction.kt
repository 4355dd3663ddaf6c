/*
 * Adds non-preview navigation data for one git delta to an action context.
 */
package fleet.git.frontend

import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys

import noria.ClosureContext
import noria.model.ActionContext

private class NavigationDataAction(private val delta: GitDelta) : (ClosureContext, ActionContext) -> ActionContext {
  override fun invoke(closureContext: ClosureContext, it: ActionContext): ActionContext = it.put(
    NavigationDataKeys.navigationData,
    NavigationData(
      preview = false,
      navigationLocations = NavigationLocationsAction(delta)::invoke
    ),
    NavigationDataKeys.navigationData
  )
}
