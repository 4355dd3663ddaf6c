/*
 * Builds the content of the dialog that sets the Git author name and email, either globally or for
 * the repository. The view reads and writes StateCells owned by the caller for the two inputs, the
 * checkbox and the id of the focused field, so that state lives outside this code. Cancel only
 * hides the dialog. Set reads the current values, hides the dialog, and then launches a coroutine
 * in the plugin scope that asks GitRotService to apply a SetAuthorConfig under a progress
 * notification.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.FocusBinding
import fleet.compose.foundation.focusBinding
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.layout.DialogEntity
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.events.HandlerScope

/**
 * Returns the body as a ColumnScope lambda for the caller to place, and both text fields use the
 * same confirmationHandler as their confirm action.
 */
private fun setUserDialogView(
  nameInput: StateCell<TextInputData>,
  emailInput: StateCell<TextInputData>,
  setGloballyState: StateCell<Boolean>,
  pluginScope: PluginScope,
  dialog: DialogEntity<GitSetUserDialogEntity>,
  focused: StateCell<Int>,
  confirmationHandler: HandlerScope.(String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
  UiText("Set Git Author", textStyle = TextStyleKeys.header2)
  Spacer(Modifier.height(8.dp))

  // Tracks which input currently holds the focus by its id
  val focusBinding = remember {
    // The getter reports focus when the shared id matches, and the setter writes only when a field
    // gains focus, so losing focus keeps the last id; for example, moving focus from Name to Email
    // changes focused from 0 to 1.
    FocusBinding(
      getter = { id -> focused.value == id },
      setter = { id, newValue -> if (newValue) focused.value = id }
    )
  }

  Column(Modifier.focusBinding(focusBinding), focusTraversalGroup = true) {
    // Name input field
    dialogInputField(
      inputState = nameInput,
      id = 0,
      errorState = null,
      inputPlaceholder = "Name",
      label = "Name",
      isError = nameError(nameInput.value).isNotEmpty(),
      onConfirm = confirmationHandler
    )

    // Email input field
    dialogInputField(
      inputState = emailInput,
      id = 1,
      errorState = null,
      inputPlaceholder = "Email",
      label = "Email",
      isError = emailError(emailInput.value).isNotEmpty(),
      onConfirm = confirmationHandler
    )

    UiCheckbox(
      state = setGloballyState,
      label = "Set globally"
    )
  }

  Spacer(Modifier.height(16.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
    DialogButton(
      text = "Cancel",
      onClick = {
        pluginScope.shell.doAction(action = hideDialogAction, destination = dialog)
      },
      emphasized = false
    )
    // The inputs are copied to locals before the dialog is hidden, so the coroutine works with the
    // values shown when Set was clicked.
    DialogButton(
      text = "Set",
      onClick = {
        val name = nameInput.value.text
        val email = emailInput.value.text
        val setGlobally = setGloballyState.value
        val target = if (setGlobally) RepoAuthorConfig.Global else RepoAuthorConfig.Local

        pluginScope.shell.doAction(action = hideDialogAction, destination = dialog)
        pluginScope.launch {
          // Both messages follow the chosen target: a checked box gives the global texts, and an
          // unchecked box gives the repository texts.
          val progressMessage = when (target) {
            is RepoAuthorConfig.Global -> "Setting global author config"
            is RepoAuthorConfig.Local -> "Setting repository author config"
          }
          val failureMsg = when (target) {
            is RepoAuthorConfig.Global -> "Failed to set global author config"
            is RepoAuthorConfig.Local -> "Failed to set repository author config"
          }
          service<GitRotService>().withProgressNotification(progressMessage, failureMsg) { rot ->
            rot.setAuthorConfig(SetAuthorConfig(name, email, target))
          }
        }
      },
      emphasized = true
    )
  }
}
