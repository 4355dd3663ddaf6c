/*
 * Resolves where a git delta should be shown in the editor taken from the action context,
 * returning an empty list when deltaViewLocation yields null.
 */
package fleet.git.frontend

import fleet.diff.frontend.deltaViewLocation
import fleet.frontend.actions.getEditorEntity
import fleet.navigation.common.api.ViewLocation

import kotlin.collections.listOfNotNull

import noria.model.ActionContext

internal class NavigationLocationsAction(private val gitDelta: GitDelta) {
  suspend operator fun invoke(it: ActionContext): List<ViewLocation<*>> {
    return listOfNotNull(
      gitDelta.deltaViewLocation(it.getEditorEntity())
    )
  }
}
