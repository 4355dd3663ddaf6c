/*
 * Renders a tri-state checkbox that shows whether a changed item is staged, and toggles staging
 * through a saga on the plugin scope. The checkbox is enabled or disabled according to the item's
 * enabled flag.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.components.checkbox.TriStateCheckbox
import fleet.compose.theme.components.modifiers.tooltip
import fleet.diff.frontend.ChangedItem
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.model.CommonTrigger

fun renderChangedControlsCheckbox(item: ChangedItem, pluginScope: PluginScope): NoriaContext.() -> Unit {
  return {
    // The item must be a StageableItem; the cast runs during rendering, so any other ChangedItem
    // throws there.
    TriStateCheckbox(
      checkboxState = (item as StageableItem).staged,
      onCheckChanged = {
        pluginScope.saga {
          // A checked item gets unstaged, anything else gets staged
          with(item as StageableItem) {
            // staged is read again when the saga runs, not taken from the value shown at render,
            // so toggling is based on the state at that moment.
            setStaged(staged != CheckboxState.Checked)
          }
        }
      },
      modifier = Modifier.tooltip(
        tooltip = "Add",
        trigger = CommonTrigger.Toggle,
      ),
      enabled = item.enabled,
    )
  }
}
