/*
 * Renders the set-remote dialog's Cancel and Push buttons. Cancel deletes the dialog through
 * CancelDialogAction, and Push hands the click to the caller's onConfirm.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.frontend.layout.DialogEntity
import fleet.kernel.plugins.PluginScope
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.events.HandlerScope

private fun RowScope.BranchSetRemoteButtonRow(
  pluginScope: PluginScope,
  dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
  branchNameState: StateCell<TextInputData>,
  onConfirm: (HandlerScope) -> Unit,
) {
  Button(
    text = "Cancel",
    onClick = CancelDialogAction(pluginScope, dialog),
  )
  PrimaryButton(
    text = "Push",
    enabled = read(branchNameState).content.isNotBlank(),
    onClick = onConfirm,
  )
}
