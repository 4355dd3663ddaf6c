/*
 * Runs the git revert action for one file when a button is pressed. The handler's action context
 * is extended with the file's address as a plain file entry and with its file status, so the
 * action sees a single-item selection under both keys.
 */
package fleet.git.frontend

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.ui.triggers.GitActionId

import kotlin.collections.listOf

import noria.model.performAction
import noria.ui.events.HandlerScope

internal class RevertButtonHandler(private val fileStatus: FileStatusEntity) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    with(handlerScope) {
      performAction(
        actionContext
          .put(
            FleetDataKeys.files,
            listOf(ContextFile(fileStatus.address, type = ContextFileType.File)),
            FleetDataKeys.files)
          .put(
            GitDataKeys.fileStatuses,
            listOf(fileStatus),
            GitDataKeys.fileStatuses)
        ,
        GitActionId.GitRevert.id
      )
    }
  }
}
