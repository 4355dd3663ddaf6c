// Stand-in for the host's fleet.compose.theme.components.checkbox package: two- and three-state
// checkboxes, recorded as "checkbox" nodes whose click runs the handler.
package fleet.compose.theme.components.checkbox

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.node
import noria.ui.events.HandlerScope

enum class CheckboxState {
  Checked, Partial, Unchecked;

  /** The state a click leads to: a checked box becomes unchecked, any other becomes checked. */
  fun toggle(): CheckboxState = if (this == Checked) Unchecked else Checked
}

/**
 * A three-state checkbox showing [state] (or [checkboxState]). A click runs [onClick], or else
 * [onCheckChanged] with the toggled state.
 */
fun NoriaContext.TriStateCheckbox(
  state: CheckboxState? = null,
  onClick: (HandlerScope.() -> Unit)? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  checkboxState: CheckboxState? = null,
  onCheckChanged: (HandlerScope.(CheckboxState) -> Unit)? = null,
) {
  val current = state ?: checkboxState ?: CheckboxState.Unchecked
  node(
    "checkbox",
    enabled = enabled,
    checked = current == CheckboxState.Checked,
    value = current.name,
    props = mapOf("modifier" to modifier),
    onClick = {
      if (onClick != null) onClick()
      else onCheckChanged?.invoke(this, current.toggle())
    },
  )
}

/** A two-state checkbox with an optional [label]; a click calls [onCheckedChange] with the new value. */
fun NoriaContext.Checkbox(
  checked: Boolean,
  onCheckedChange: HandlerScope.(Boolean) -> Unit,
  label: String? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focus: Modifier = Modifier,
) {
  node(
    "checkbox",
    text = label,
    enabled = enabled,
    checked = checked,
    props = mapOf("modifier" to modifier.then(focus)),
    onToggle = { v -> onCheckedChange(v) },
  )
}
