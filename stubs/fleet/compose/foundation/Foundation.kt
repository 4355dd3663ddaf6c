// Stand-in for the host's fleet.compose.foundation package: modifiers that feed focus data and context
// actions to the action system, focus bindings, and rounded-rectangle drawing (a no-op, headless).
// Layouts record the focus data and context actions of their modifier in their node (see the layouts
// in androidx.compose.foundation.layout).
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import noria.model.Action
import noria.model.ActionContext
import noria.model.DataKey

/**
 * Data the focused subtree adds to the action context: [data] either returns the extended context
 * (`{ put(key, v) }`) or a plain value.
 */
class FocusDataElement(val data: ActionContext.() -> Any?) : Modifier.Element

/** Actions offered in the context menu of the subtree; [override] replaces the inherited ones. */
class ContextActionsElement(val actions: List<Action>, val override: Boolean) : Modifier.Element

fun Modifier.focusData(data: ActionContext.() -> Any?): Modifier = this then FocusDataElement(data)

private val focusDataKeys = java.util.concurrent.ConcurrentHashMap<kotlin.reflect.KClass<*>, DataKey<Any>>()

/** The key under which a plain focus-data value of class [kClass] is in the action context. */
fun focusDataKey(kClass: kotlin.reflect.KClass<*>): DataKey<Any> = focusDataKeys.getOrPut(kClass) { DataKey("focusData ${kClass.qualifiedName}") }

fun Modifier.contextActions(actions: List<Action>): Modifier = this then ContextActionsElement(actions, false)

fun Modifier.overrideContextActions(action: Action): Modifier = this then ContextActionsElement(listOf(action), true)

fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = this

/** Reads and writes whether the field with a given id is focused. */
class FocusBinding(val getter: (Int) -> Boolean, val setter: (Int, Boolean) -> Unit)

fun Modifier.focusBinding(binding: FocusBinding): Modifier = this

fun Modifier.focusBindingGroup(id: Int): Modifier = this

fun Canvas.drawRRect(
  rect: Rect,
  color: Color,
  topStart: Float = 0f,
  topEnd: Float = 0f,
  bottomStart: Float = 0f,
  bottomEnd: Float = 0f,
) {}
