/*
 * Turns a stageable file's delta into navigation targets in the editor found in the action
 * context.
 */
package fleet.git.frontend

import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.deltaViewLocation
import fleet.frontend.actions.editorEntity
import fleet.navigation.common.api.ViewLocation
import noria.model.ActionContext

internal suspend fun stageableItemViewLocations(item: ChangedItem, actionContext: ActionContext): List<ViewLocation<*>> {
  val delta = (item as StageableFile).delta
  val editorEntity = actionContext.editorEntity
  // When deltaViewLocation returns null, the list is empty; otherwise it has exactly one location.
  return listOfNotNull(deltaViewLocation(delta, editorEntity))
}
