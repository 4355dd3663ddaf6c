/*
 * Draws the two buttons at the bottom of the set-user dialog. Cancel only deletes the dialog
 * entity inside a saga change. The default "Set and Commit" button reads the name, the email and
 * the global flag at click time and passes them, with the dialog, to setUserAndCommit.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive

/**
 * Implementing (RowScope) -> Unit lets an instance be handed over directly as row content.
 */
internal class GitSetUserDialogButtonRow(
  private val pluginScope: PluginScope,
  private val dialog: DialogEntity<GitSetUserDialogEntity>,
  private val nameInput: StateCell<TextInputData>,
  private val emailInput: StateCell<TextInputData>,
  private val setGloballyState: StateCell<Boolean>,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    with(row) {
      Button(
        onClick = {
          pluginScope.saga {
            // No input is read or stored here, so cancelling discards whatever was typed.
            change { delete(dialog) }
          }
        },
        label = "Cancel",
      )

      // The cells are read inside onClick rather than while drawing, so the action always gets the
      // latest typed values.
      PrimaryButton(
        onClick = {
          setUserAndCommit(
            pluginScope,
            nameInput.readNonReactive().content,
            emailInput.readNonReactive().content,
            setGloballyState.readNonReactive(),
            dialog,
          )
        },
        label = "Set and Commit",
        isDefault = true,
      )
    }
  }
}
