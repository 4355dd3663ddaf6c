/*
 * Applies a checkbox click, passing toggleStatus true only when the toggled state is Checked.
 */
package fleet.git.frontend

import fleet.compose.theme.components.checkbox.CheckboxState

suspend fun maybeCheckboxSaga(changes: List<FileStatusEntity>, newState: CheckboxState) {
  toggleStatus(changes, newState.toggle() == CheckboxState.Checked)
}
