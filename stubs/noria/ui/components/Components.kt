// Stand-in for the host's noria.ui.components package: text inputs and their models and styles,
// popup buttons, dropdowns, scroll and box containers. Headless: each records a node with its handlers.
package noria.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ButtonDecorations
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Colors
import noria.Local
import noria.NoriaContext
import noria.StateCell
import noria.model.ThemeKey
import noria.model.Trigger
import noria.model.components.TextInputData
import noria.node
import noria.scope
import noria.remember
import noria.state
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import noria.ui.core.ScrollDirection
import noria.ui.events.HandlerScope

// region text input

/** Paddings of a text input. */
data class TextInputStyle(val padding: PaddingValues = PaddingValues(8.dp, 4.dp, 8.dp, 4.dp), val large: Boolean = false, val error: Boolean = false)

fun NoriaContext.defaultTextInputStyle(): TextInputStyle = TextInputStyle()

fun NoriaContext.errorTextInputStyle(): TextInputStyle = TextInputStyle(error = true)

fun NoriaContext.largeTextInputStyle(): TextInputStyle = TextInputStyle(PaddingValues(10.dp, 6.dp, 10.dp, 6.dp), large = true)

fun NoriaContext.largeErrorTextInputStyle(): TextInputStyle = TextInputStyle(PaddingValues(10.dp, 6.dp, 10.dp, 6.dp), large = true, error = true)

fun createTextInputData(text: String = ""): TextInputData = TextInputData(text)

/**
 * The model of a text input: [state] holds the content; [edit] changes it and calls the change
 * listener; [onSubmit] runs on Enter.
 */
class TextInputModel(
  val state: StateCell<TextInputData>,
  private val onEdit: (old: TextInputData, new: TextInputData) -> Unit = { _, _ -> },
  val onSubmit: (HandlerScope.(String) -> Unit)? = null,
) {
  val text: String get() = state.value.text

  fun edit(text: String) {
    val old = state.peek()
    val new = old.copy(content = text, interim = null)
    state.value = new
    onEdit(old, new)
  }
}

/** A model over a plain string cell; [onChange] gets the new text. */
fun NoriaContext.textInputModel(
  state: StateCell<String>,
  onChange: (String) -> Unit = {},
  onSubmit: (HandlerScope.(String) -> Unit)? = null,
): TextInputModel {
  val data = remember(state) { StateCell(TextInputData(state.peek())) }
  if (data.peek().content != state.value) data.value = TextInputData(state.peek())
  return TextInputModel(data, { _, new -> state.value = new.content; onChange(new.content) }, onSubmit)
}

/** A model over a [TextInputData] cell (its own cell when none is given). */
fun NoriaContext.textInputModel(
  state: StateCell<TextInputData> = state { TextInputData("") },
  onChange: (old: TextInputData, new: TextInputData) -> Unit = { _, _ -> },
  onSubmit: (HandlerScope.(String) -> Unit)? = null,
  onValueChanged: ((String) -> Unit)? = null,
): TextInputModel = TextInputModel(state, { old, new -> onChange(old, new); onValueChanged?.invoke(new.text) }, onSubmit)

/** The member-style form: a model over this cell whose Enter calls [onConfirmation]. */
fun StateCell<TextInputData>.textInputModel(onConfirmation: (HandlerScope.(String) -> Unit)? = null): TextInputModel =
  TextInputModel(this, onSubmit = onConfirmation)

/** A text input; records a "textInput" node: typing edits the model, Enter runs [onSubmit] or the model's. */
fun NoriaContext.TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  style: TextInputStyle? = null,
  placeholder: String? = null,
  onSubmit: (HandlerScope.(String) -> Unit)? = null,
) {
  textInputNode(model, placeholder, null, onSubmit, modifier)
}

/** A text input with a leading icon. */
fun NoriaContext.TextInput(
  model: TextInputModel,
  iconKey: ThemeKey<String>,
  modifier: Modifier = Modifier,
  style: TextInputStyle? = null,
  placeholder: String? = null,
  onSubmit: (HandlerScope.(String) -> Unit)? = null,
) {
  textInputNode(model, placeholder, iconKey, onSubmit, modifier)
}

private fun NoriaContext.textInputNode(model: TextInputModel, placeholder: String?, icon: ThemeKey<String>?, onSubmit: (HandlerScope.(String) -> Unit)?, modifier: Modifier) {
  val submit = onSubmit ?: model.onSubmit
  node(
    "textInput",
    text = placeholder,
    value = model.text,
    props = mapOf("icon" to icon?.id),
    onInput = { model.edit(it) },
    onConfirm = submit,
  ) {
    modifier.elements.filterIsInstance<fleet.frontend.ui.components.ValidationErrorPopup>().forEach { node("error", it.message) }
  }
}

/** A multi-line editor input over an editor model. */
fun NoriaContext.TextInput(
  model: EditorModel,
  data: EditorData,
  modifier: Modifier = Modifier,
  maxLines: Int = 1,
  placeholder: (NoriaContext.() -> Unit)? = null,
  endAdornment: (NoriaContext.() -> Unit)? = null,
  alignment: Alignment.Vertical? = null,
  editorStyle: TextInputStyle? = null,
) {
  node("textInput", value = model.text.value, onInput = { model.text.value = it }) {
    placeholder?.invoke(this)
    endAdornment?.invoke(this)
  }
}

/** A placeholder that shows [text]. */
fun NoriaContext.simplePlaceholderBuilder(text: String): NoriaContext.() -> Unit = { node("placeholder", text) }

/** The text of the key binding of [trigger]. */
fun NoriaContext.triggerToShortcut(trigger: Trigger): String = trigger.id

// endregion

// region popups

enum class PopupPlace { Top, Bottom, Left, Right }

enum class PopupDirection { TopToBottom, BottomToTop, LeftToRight, RightToLeft }

enum class PopupConstraints { None, ParentWidth }

/** Where a popup opens; both spellings of each parameter are accepted. */
class PopupPosition(
  popupPlace: PopupPlace = PopupPlace.Bottom,
  popupDirection: PopupDirection = PopupDirection.TopToBottom,
  preferredPlace: PopupPlace = popupPlace,
  direction: PopupDirection = popupDirection,
) {
  val place: PopupPlace = preferredPlace
  val direction: PopupDirection = direction
}

/** A button that toggles a popup; headless: a "button" node and, while shown, a "popup" node. */
fun NoriaContext.popupButton(
  buttonStyle: ButtonStyle? = null,
  position: PopupPosition? = null,
  modifier: Modifier = Modifier,
  content: NoriaContext.(colors: Colors, popupShown: Boolean) -> Unit,
  popupContent: NoriaContext.() -> Unit,
) {
  val shown = state { false }
  val isShown = read(shown)
  node("button", props = mapOf("popupButton" to true), onClick = { shown.update { !it } }) {
    content(Colors(), isShown)
  }
  // in a scope of its own, keyed by its button, so that the state the popup keeps neither shifts the state of what follows nor passes to another button's popup
  if (isShown) scope(shown) { node("popup", props = mapOf("close" to { shown.value = false }), content = popupContent) }
}

/** An icon button that toggles a popup; [popupPosition]/[popupContent] are other names of [position]/[content]. */
fun NoriaContext.iconPopupButton(
  icon: ThemeKey<String>,
  style: ButtonStyle? = null,
  position: PopupPosition? = null,
  popupPosition: PopupPosition? = position,
  modifier: Modifier = Modifier,
  content: (NoriaContext.() -> Unit)? = null,
  popupContent: NoriaContext.() -> Unit = content ?: {},
) {
  val shown = state { false }
  val isShown = read(shown)
  node("button", text = icon.id, props = mapOf("icon" to icon.id, "popupButton" to true), onClick = { shown.update { !it } })
  // in a scope of its own, keyed by its button, so that the state the popup keeps neither shifts the state of what follows nor passes to another button's popup
  if (isShown) scope(shown) { node("popup", props = mapOf("close" to { shown.value = false }), content = popupContent) }
}

/** A dropdown choosing one of [items] into [selected]; headless: a "dropdown" node with a "menuItem" per item. */
fun <T> NoriaContext.Dropdown(items: List<T>, selected: StateCell<T>, modifier: Modifier = Modifier, text: (T) -> String = { it.toString() }) {
  val current = read(selected)
  node("dropdown", text = text(current), value = text(current)) {
    items.forEach { item ->
      node("menuItem", text = text(item), checked = item == current, onClick = { selected.value = item })
    }
  }
}

fun NoriaContext.defaultDropdownDecorations(): ButtonDecorations = ButtonDecorations()

fun NoriaContext.defaultDropdownColors(): Colors = Colors()

// endregion

// region containers

/** A fade line below a list header. */
data class FadeOptions(val color: Color, val padding: PaddingValues = PaddingValues(0.dp))

/** Lays out [children] in a row. */
fun NoriaContext.hbox(children: List<(NoriaContext) -> Unit>) {
  node("row") { children.forEach { it(this) } }
}

/** Keeps mouse events from reaching what is below [content]. */
fun NoriaContext.mouseBlocker(content: NoriaContext.() -> Unit) {
  content()
}

/** A scrollable container. */
fun NoriaContext.scroll(direction: ScrollDirection, modifier: Modifier = Modifier, ui: NoriaContext.() -> Unit) {
  node("scroll", props = mapOf("direction" to direction), content = ui)
}

enum class MainToolbar { New, Old }

object IslandsLayoutLocals {
  val LocalMainToolbarStyle: Local<MainToolbar> = Local { MainToolbar.New }
}

// endregion
