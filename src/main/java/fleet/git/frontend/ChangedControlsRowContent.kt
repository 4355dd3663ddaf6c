/*
 * Fills a button row with controls for one changed item, choosing them by the item's type and the
 * detailed flag. In detailed mode a StageableFile gets a revert button and an edit button. Any
 * StageableItem gets an Add checkbox with a tooltip. Each control's content comes from a
 * renderChangedControls helper, whose result is applied to the current scope.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.components.modifiers.tooltip
import fleet.diff.frontend.ChangedItem
import fleet.frontend.VcsStatus
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.NavigationActionId
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import noria.model.CommonTrigger

// Row content for a changed item: revert and edit buttons for detailed stageable files, "Add" control for stageable items
internal class ChangedControlsRowContent(private val detailed: Boolean, private val item: ChangedItem, private val style: ButtonStyle, private val pluginScope: PluginScope) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    if (detailed && item is StageableFile) {
      row.Button(modifier = Modifier.tooltip("Revert", GitActionId.GitRevert.id), icon = IconKeys.undo, style = style, enabled = item.enabled) {
        // The helper returns a function, which is invoked at once on the button's content scope.
        renderChangedControlsRevert(item)(this)
      }

      // Files with Removed status get no edit button, but the revert button is still shown for
      // them.
      if (item.status != VcsStatus.Removed) {
        row.Button(modifier = Modifier.tooltip("Edit", NavigationActionId.Navigate.id), icon = IconKeys.edit, style = style) {
          renderChangedControlsNavigate(item)(this)
        }
      }
    }

    // This check does not depend on the block above, so a detailed StageableFile that is also a
    // StageableItem shows all three controls.
    if (item is StageableItem) {
      row.withTooltip("Add", CommonTrigger.Select) {
        renderChangedControlsCheckbox(item, pluginScope)(this)
      }
    }
  }
}
