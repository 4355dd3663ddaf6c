/*
 * Lays out the dialog form as a column: a name input, an email input and a "Set globally"
 * checkbox, each input under a label. Fixed spacers separate the items, 4dp after a label and 8dp
 * after a control. Both inputs share one confirmationHandler, so confirming in either field runs
 * the same action. The state cells are passed in from outside and are not created here.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.focusBindingGroup
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.Checkbox

import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.TextInput
import noria.ui.components.textInputModel
import noria.ui.events.HandlerScope

private class GitSetUserDialogColumn(
  private val nameInput: StateCell<TextInputData>,
  private val confirmationHandler: (HandlerScope, String) -> Unit,
  private val emailInput: StateCell<TextInputData>,
  private val setGloballyState: StateCell<Boolean>,
) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    with(column) {
      UiText("Name")

      Spacer(Modifier.height(4.dp))

      // Focus binding groups 1, 2 and 3 give name, email and the checkbox distinct, ordered
      // groups.
      TextInput(nameInput.textInputModel(onConfirmation = confirmationHandler), Modifier.focusBindingGroup(1))

      Spacer(Modifier.height(8.dp))

      UiText("Email")

      Spacer(Modifier.height(4.dp))

      TextInput(emailInput.textInputModel(onConfirmation = confirmationHandler), Modifier.focusBindingGroup(2))

      Spacer(Modifier.height(8.dp))

      // Reading the cell while the column is drawn lets the checkbox show each toggle made through
      // mutate.
      val setGloballyChecked = read(setGloballyState)
      // mutate flips the stored boolean rather than using the new value passed to the callback.
      Checkbox(checked = setGloballyChecked, onCheckedChange = { setGloballyState.mutate { !it } }, label = "Set globally", focus = Modifier.focusBindingGroup(3))
    }
  }
}
