// Stand-in for the host's fleet.frontend.ui.components package: menu items and buttons that perform
// registered actions, the status bar and visibility tracking. Headless, each records a node.
package fleet.frontend.ui.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.MenuItem
import fleet.frontend.util.ValidationError
import noria.NoriaContext
import noria.ReadScope
import noria.model.ActionContext
import noria.model.ActionRegistry
import noria.model.ThemeKey
import noria.model.performAction
import noria.node
import noria.ui.components.PopupConstraints

/**
 * A menu item performing the action registered under [actionId] with [context] (or [actionContext]),
 * else with the menu's context. Its text is [customText], [text], the action's name or its id; it is
 * disabled when the action has nothing to run in a given context.
 */
@Suppress("UnusedReceiverParameter")
fun ReadScope.actionMenuItem(
  actionId: String,
  actionContext: ActionContext? = null,
  text: String? = null,
  description: String? = null,
  showShortcut: Boolean = false,
  customText: String? = null,
  context: ActionContext? = null,
  iconKey: ThemeKey<String>? = null,
): MenuItem {
  val given = context ?: actionContext
  val action = ActionRegistry.get(actionId)
  return MenuItem.Action(
    text = customText ?: text ?: action?.displayName ?: actionId,
    enabled = given == null || action?.present(given) != null,
    icon = iconKey,
    description = description,
    action = { menuContext -> performAction(given ?: menuContext, actionId) },
  )
}

/** The same, with the context collected from [actionContextCollector] when the item is chosen. */
@Suppress("UnusedReceiverParameter")
fun ReadScope.actionMenuItem(
  actionId: String,
  actionContextCollector: ActionContextCollector,
  text: String? = null,
  description: String? = null,
  showShortcut: Boolean = false,
  customText: String? = null,
  iconKey: ThemeKey<String>? = null,
): MenuItem =
  MenuItem.Action(
    text = customText ?: text ?: ActionRegistry.get(actionId)?.displayName ?: actionId,
    icon = iconKey,
    description = description,
    action = { performAction(actionContextCollector.collectActionContext(), actionId) },
  )

/** A button performing the action [id] in the button's context. */
fun NoriaContext.actionButton(id: String, text: String) {
  node("button", text, props = mapOf("actionId" to id), onClick = { performAction(actionContext, id) })
}

/** A borderless button performing the action [id] in the context [focusDataProvider] makes from the button's. */
fun NoriaContext.ActionGhostButton(
  id: String,
  iconKey: ThemeKey<String>? = null,
  label: String? = null,
  focusDataProvider: (ActionContext) -> ActionContext = { it },
) {
  node("button", label ?: id, props = mapOf("actionId" to id, "icon" to iconKey?.id),
       onClick = { performAction(focusDataProvider(actionContext), id) })
}

/** The status bar of a view. */
fun NoriaContext.StatusBar(content: NoriaContext.() -> Unit) {
  node("statusBar", content = content)
}

/**
 * Renders [content] and reports its visibility to [onVisibilityChange]. Headless nothing scrolls: a
 * tracked region is recorded as a "visibility" node whose click reports it visible (e.g. "load more").
 */
fun NoriaContext.isVisible(onVisibilityChange: ((Boolean) -> Unit)?, content: NoriaContext.() -> Unit) {
  if (onVisibilityChange == null) {
    content()
  }
  else {
    node("visibility", "show more", onClick = { onVisibilityChange(true) }, content = content)
  }
}

/** Shows [error] in a popup under the modified element; headless, no popup is drawn. */
@Suppress("UNUSED_PARAMETER")
fun Modifier.validationErrorPopup(error: ValidationError?, modifier: Modifier = Modifier, constraints: PopupConstraints = PopupConstraints.None): Modifier =
  if (error == null) this else this then ValidationErrorPopup(error.message)

/** The error a control shows below it (headless: an "error" node under the control). */
class ValidationErrorPopup(val message: String) : Modifier.Element
