// Stand-in for the host's fleet.compose.theme.components.modifiers package: tooltip, click and
// context-menu modifiers. Headless, each is an element of the modifier chain that carries its data; a
// layout carrying a click element records it as its click handler.
package fleet.compose.theme.components.modifiers

import androidx.compose.foundation.ClickElement
import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.Trigger
import noria.ui.events.HandlerScope

/** A tooltip: a [text] (or [tooltip]) possibly with the shortcut of [actionId] / [trigger], or composed [content]. */
class TooltipModifier(
  val text: String?,
  val actionId: String?,
  val trigger: Trigger?,
  val content: (NoriaContext.() -> Unit)?,
) : Modifier.Element

/** A context menu; [isCursor] marks the menu of the item under the cursor. */
class MenuModifier(val isCursor: Boolean, val items: () -> List<MenuItem>) : Modifier.Element

fun Modifier.tooltip(
  text: String? = null,
  actionId: String? = null,
  tooltip: String? = null,
  trigger: Trigger? = null,
  content: (NoriaContext.() -> Unit)? = null,
): Modifier = this then TooltipModifier(text ?: tooltip, actionId, trigger, content)

/**
 * A click handler, kept as the chain's click element so the layout carrying it records it. The handler
 * gets the action context of the view being rendered when the modifier is applied.
 */
fun Modifier.clickable(onClick: HandlerScope.() -> Unit): Modifier = this then ComposedModifier { ctx ->
  val actionContext = ctx.composer.view.actionContext
  this then ClickElement { HandlerScope.of(actionContext).onClick() }
}

fun Modifier.menu(isCursor: Boolean = false, items: () -> List<MenuItem>): Modifier = this then MenuModifier(isCursor, items)
