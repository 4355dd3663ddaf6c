// Stand-in for the host's noria.ui.components.list package: list models, options and state, and the
// list view, which headless records a "list" node with a "listItem" node per item.
package noria.ui.components.list

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.Local
import noria.NoriaContext
import noria.StateCell
import noria.model.CommonTrigger
import noria.model.DataKey
import noria.model.components.TextInputData
import noria.model.performAction
import noria.node
import noria.scope
import noria.state
import noria.ui.components.FadeOptions
import noria.ui.events.HandlerScope

/** The selected key and the set of selected keys of a list. */
data class ListState<K>(val selected: K? = null, val selectionSet: Set<K> = emptySet()) {
  val selection: Set<K> get() = selectionSet
}

/** How one item is shown. */
data class ListItemOpts(
  val isSelected: Boolean = false,
  val isFocused: Boolean = false,
  val hasSelectionAbove: Boolean = false,
  val hasSelectionBelow: Boolean = false,
)

/** Speed search (type to filter) of a list or tree. */
sealed class SpeedSearchOptions {
  enum class MoveCursorStrategy { NONE, FIRST_MATCH }

  data class Default(val padding: PaddingValues? = null) : SpeedSearchOptions()

  /** The query is [inputState]'s text; [queryState] keeps the host's own search state. */
  data class Custom(
    val queryState: StateCell<*>,
    val inputState: StateCell<TextInputData>,
    val highlightMatches: Boolean = true,
    val showSpeedSearchField: Boolean = true,
    val moveCursorStrategy: MoveCursorStrategy = MoveCursorStrategy.FIRST_MATCH,
  ) : SpeedSearchOptions()
}

/** Options of a list view; [speedSearch]/[speedSearchOptions], [itemSpacing]/[spacing] and [allowMultipleSelection]/[multiSelection] are pairs of names for one option. */
data class ListViewOptions(
  val filesAsTabs: Boolean = false,
  val suppressItems: Boolean = false,
  val blinkableItems: Boolean = false,
  val keyboardNavigation: Boolean = true,
  val cursorTracking: Boolean = false,
  val scrollToActive: Boolean = false,
  val itemSpacing: Dp = 0.dp,
  val lineBelowHeader: FadeOptions? = null,
  val allowMultipleSelection: Boolean = true,
  val selectFirstItem: Boolean = false,
  val keepSelectionOnUpdate: Boolean = false,
  val speedSearch: SpeedSearchOptions? = null,
  val multiSelection: Boolean = allowMultipleSelection,
  val compactList: Boolean = false,
  val keepScrollPositionOnDataChange: Boolean = false,
  val speedSearchOptions: SpeedSearchOptions? = speedSearch,
  val contentPadding: PaddingValues? = null,
  val spacing: Dp = itemSpacing,
)

/** A list: [size] items, each with a key and a renderer; selecting and confirming call the handlers with item indices. */
class ListModel internal constructor(
  val size: Int,
  val state: StateCell<ListState<Any?>>,
  val options: ListViewOptions,
  private val keyOf: ((Int) -> Any?)?,
  val textOf: ((Int) -> String)?,
  val onSelect: (HandlerScope.(List<Int>) -> Unit)?,
  val onConfirm: (HandlerScope.(List<Int>) -> Unit)?,
  val renderer: (NoriaContext.(Int, ListItemOpts) -> Unit)?,
) {
  fun key(index: Int): Any? = keyOf?.invoke(index) ?: index

  fun isSelected(index: Int): Boolean = keyOf != null && key(index) in state.value.selectionSet

  /** Selects the item at [index] (the only selected one). */
  fun select(scope: HandlerScope, index: Int) {
    if (keyOf != null) state.value = ListState(key(index), setOf(key(index)))
    onSelect?.invoke(scope, listOf(index))
  }

  fun confirm(scope: HandlerScope, index: Int) {
    onConfirm?.invoke(scope, listOf(index))
  }
}

@Suppress("UNCHECKED_CAST")
private fun NoriaContext.ownListState(state: StateCell<out ListState<*>>?): StateCell<ListState<Any?>> =
  (state ?: state { ListState<Any?>() }) as StateCell<ListState<Any?>>

/** An item of a list built from nodes: [content] shows it. */
class ListNode(val content: NoriaContext.(ListItemOpts) -> Unit)

/** A list of [size] items keyed by [keyProvider], each rendered by [renderer] or shown as the node [nodeProvider] gives. */
fun NoriaContext.listModel(
  size: Int,
  state: StateCell<out ListState<*>>? = null,
  options: ListViewOptions = ListViewOptions(),
  onSelect: (HandlerScope.(indices: List<Int>) -> Unit)? = null,
  onConfirm: (HandlerScope.(indices: List<Int>) -> Unit)? = null,
  nodeProvider: ((Int) -> Any?)? = null,
  keyProvider: ((Int) -> Any?)? = null,
  renderer: (NoriaContext.(index: Int, opts: ListItemOpts) -> Unit)? = null,
): ListModel {
  val nodeRenderer: (NoriaContext.(Int, ListItemOpts) -> Unit)? = nodeProvider?.let { node -> { index, opts -> (node(index) as? ListNode)?.content?.invoke(this, opts) } }
  return ListModel(size, ownListState(state), options, keyProvider, null, onSelect, onConfirm, renderer ?: nodeRenderer)
}

/** A list over [data]: [text] gives an item's text (also for speed search); choosing an item runs [selection] and closes the popup. */
fun <T> NoriaContext.listModel(
  data: List<T>,
  options: ListViewOptions = ListViewOptions(),
  selection: ((T) -> Unit)? = null,
  text: ((T) -> String)? = null,
  label: ((T) -> String)? = null,
): ListModel {
  val query = (options.speedSearchOptions as? SpeedSearchOptions.Custom)?.inputState?.value?.text.orEmpty()
  val shown = if (query.isEmpty() || text == null) data else data.filter { text(it).contains(query, ignoreCase = true) }
  val textOf: (Int) -> String = { i -> (label ?: text)?.invoke(shown[i]) ?: shown[i].toString() }
  return ListModel(
    shown.size, ownListState(null), options, { i -> shown[i] }, textOf,
    onSelect = null,
    onConfirm = selection?.let { s -> { indices: List<Int> -> indices.forEach { s(shown[it]) }; performAction(actionContext, CommonTrigger.ClosePopup) } },
    renderer = null,
  )
}

/** Shows [model]; headless: a "list" node, [header], then a "listItem" node per item (click selects and confirms it). */
fun NoriaContext.listView(
  model: ListModel,
  modifier: Modifier = Modifier,
  scrollState: StateCell<*>? = null,
  header: (NoriaContext.() -> Unit)? = null,
  focusable: Boolean = true,
  content: (NoriaContext.() -> Unit)? = null,
  autoFocus: Boolean = false,
) {
  read(model.state)
  node("list") {
    header?.invoke(this)
    content?.invoke(this)
    for (i in 0 until model.size) {
      val selected = model.isSelected(i)
      val opts = ListItemOpts(
        isSelected = selected,
        hasSelectionAbove = i > 0 && model.isSelected(i - 1),
        hasSelectionBelow = i + 1 < model.size && model.isSelected(i + 1),
      )
      scope(model.key(i)) {
        node(
          "listItem",
          text = model.textOf?.invoke(i),
          checked = selected.takeIf { it },
          onClick = { model.select(this, i); model.confirm(this, i) },
          onConfirm = { _ -> model.confirm(this, i) },
        ) {
          model.renderer?.invoke(this, i, opts)
        }
      }
    }
  }
}

val defaultListCellHeight: Dp = 28.dp

fun defaultListItemSpacing(): Dp = 0.dp

/** The modifier of a list cell; headless it is the plain modifier. */
fun defaultListCellModifier(colors: Any?, hasSelectionAbove: Boolean = false, hasSelectionBelow: Boolean = false): Modifier = Modifier

val localListSpacing: Local<Dp> = Local { 0.dp }

object ListDataKeys {
  /** The items selected in the focused list or tree. */
  val selectedItems: DataKey<List<Any?>> = DataKey("list.selectedItems")
}
