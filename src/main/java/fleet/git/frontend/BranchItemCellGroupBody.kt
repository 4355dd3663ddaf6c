/*
 * Renders one branch group row. When this row is the active one and its submenu has been entered,
 * the row is drawn as both focused and selected. A group item cell is then drawn with a trailing
 * menu built from the same submenu state and index.
 */
package fleet.git.frontend

import androidx.compose.runtime.MutableState
import fleet.compose.theme.components.ActiveSubmenuState
import fleet.compose.theme.components.groupItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ThemeKey
import noria.ui.components.list.ListItemOpts

internal class BranchItemCellGroupBody(
  private val isActive: Boolean,
  private val submenuState: MutableState<ActiveSubmenuState?>,
  private val opts: ListItemOpts,
  private val context: NoriaContext,
  private val name: String,
  private val enabled: Boolean,
  private val description: String?,
  private val tooltip: String?,
  private val icon: ThemeKey<String>?,
  private val indent: Boolean,
  private val index: Int
) : () -> Unit {
  override fun invoke(): Unit {
    // An inactive row never counts as entered, and a null submenu state reads as not entered
    // because the safe call yields null and null is not equal to true.
    val submenuEntered =
    if (isActive) 
    submenuState.value?.submenuEntered == true
     else 
    false
    val isSelected = opts.isSelected || submenuEntered
    val isFocused = opts.isFocused || submenuEntered
    // The copy carries only the two widened flags, so every other option reaches the cell
    // unchanged.
    val groupItemOpts = opts.copy(isFocused = isFocused, isSelected = isSelected)
    Runtime.enterScope(context, 48)
    // The trailing menu is passed to Runtime.closure together with the values it captures: opts,
    // the entered flag, activity, submenu state and index.
    groupItemCell(context, name, enabled, description, tooltip, icon, indent, opts = groupItemOpts, trailing = BranchItemCellGroupMenu(opts, submenuEntered, isActive, submenuState, index).let { Runtime.closure(arrayOf(opts, submenuEntered, isActive, submenuState, index), it)})
    Runtime.exitScope(context)
  }
}
