/*
 * Lays out the set-remote dialog's input line: an optional remote dropdown followed by the
 * branch-name text field. Both controls bind to state cells owned by the caller, so the chosen
 * remote and the typed name live outside this row. The branch-name cell can be shared with the
 * button row.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.Dropdown
import noria.ui.components.TextInput
import noria.ui.components.textInputModel
import noria.ui.events.HandlerScope

private fun RowScope.BranchSetRemoteInputRow(
  remotes: List<String>,
  selectedRemote: StateCell<String>,
  branchNameState: StateCell<TextInputData>,
  onConfirm: (HandlerScope) -> Unit,
  inputFocusRequester: FocusRequester,
) {
  // The remote picker is only shown when there is more than one remote to choose from.
  if (remotes.size > 1) {
    // With zero or one remote, nothing here writes to selectedRemote, so it keeps whatever value
    // the caller gave it.
    Dropdown(remotes, selectedRemote)
    // The spacer is added only together with the dropdown, so a lone text field gets no leading
    // gap.
    Spacer(Modifier.width(4.dp))
  }
  // Submitting from the keyboard goes through BranchNameSubmitHandler, which wraps the same
  // onConfirm callback. The caller can pass the focus requester to move focus into the field.
  TextInput(
    model = textInputModel(
      state = branchNameState,
      onSubmit = BranchNameSubmitHandler(onConfirm),
    ),
    modifier = Modifier.focusRequester(inputFocusRequester),
  )
}
