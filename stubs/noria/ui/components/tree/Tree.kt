// Stand-in for the host's noria.ui.components.tree package: tree items, options and state, the tree
// model, and a headless tree view that records a "treeItem" node per visible item.
package noria.ui.components.tree

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.ClosureContext
import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.model.Propagate
import noria.model.components.TreePath
import noria.node
import noria.scope
import noria.state
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.events.HandlerScope

/** How one tree item is shown; [matcher] is the speed-search matcher, if a search is active. */
data class TreeItemOpts(
  val isCursor: Boolean = false,
  val isHovered: Boolean = false,
  val selected: Boolean = false,
  val matcher: Any? = null,
)

/**
 * A tree item. The host's spellings of one property are all accepted: the key is [key], [id] or
 * [treeKey]; the value [value], [item] or [data]; the children [children] or [getChildren]; the
 * indentation [offset], [indentOffset], [indentLevel] or [horizontalScrollPolicy]; the row renderer
 * [render], [renderContent], [customContent], [closure], [renderer] or the trailing [content].
 */
class TreeItem<out T>(
  key: Any? = null,
  value: T? = null,
  type: String? = null,
  isLeaf: Boolean = false,
  dropTarget: Boolean = false,
  offset: ((ClosureContext, Int) -> Dp)? = null,
  children: (ReadScope.() -> List<TreeItem<*>>)? = null,
  name: String? = null,
  customContent: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
  id: Any? = null,
  item: T? = null,
  checked: Boolean = false,
  expanded: Boolean = true,
  horizontalScrollPolicy: ((ClosureContext, Int) -> Dp)? = null,
  searchable: Boolean = true,
  searchString: String? = null,
  render: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
  treeKey: Any? = null,
  depthAware: Boolean = false,
  includeDefaultPaddings: Boolean = false,
  isVisible: Boolean = true,
  speedSearchText: String? = null,
  renderContent: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
  testTag: String? = null,
  isNode: Boolean = false,
  isSelectable: Boolean = true,
  indentLevel: ((ClosureContext, Int) -> Dp)? = null,
  getChildren: (ReadScope.() -> List<TreeItem<*>>)? = null,
  indentOffset: ((ClosureContext, Int) -> Dp)? = null,
  closure: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
  data: T? = null,
  canHaveChildren: Boolean = false,
  startCollapsed: Boolean = false,
  hasChildren: Boolean = false,
  contextMenu: (NoriaContext.() -> Unit)? = null,
  label: String? = null,
  renderer: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
  content: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = null,
) {
  val key: Any? = key ?: id ?: treeKey
  val item: T? = item ?: value ?: data
  val type: String? = type ?: testTag
  val name: String? = name ?: label ?: speedSearchText ?: searchString
  val searchable: Boolean = searchable
  /** A group that can have children but has none (an empty section) is not shown. */
  val isVisible: Boolean = isVisible && !(canHaveChildren && !hasChildren)
  val isSelectable: Boolean = isSelectable
  val checked: Boolean = checked
  val initiallyExpanded: Boolean = expanded && !startCollapsed
  val indent: ((ClosureContext, Int) -> Dp)? = offset ?: indentOffset ?: indentLevel ?: horizontalScrollPolicy
  val contextMenu: (NoriaContext.() -> Unit)? = contextMenu
  private val childrenFn: (ReadScope.() -> List<TreeItem<*>>)? = children ?: getChildren
  val isLeaf: Boolean = isLeaf || !(isNode || canHaveChildren || hasChildren) && childrenFn == null
  val renderFn: (NoriaContext.(TreePath, TreeItemOpts) -> Unit)? = render ?: renderContent ?: customContent ?: closure ?: renderer ?: content

  fun children(readScope: ReadScope): List<TreeItem<*>> = childrenFn?.invoke(readScope).orEmpty()

  override fun toString(): String = "TreeItem(${name ?: key})"
}

/** Which items are collapsed and selected, by key. */
data class TreeState(val collapsed: Set<Any?> = emptySet(), val expanded: Set<Any?> = emptySet(), val selection: Set<Any?> = emptySet(), val cursor: Any? = null)

data class TreeViewOptions(
  val speedSearch: SpeedSearchOptions? = null,
  val longItemTooltips: Boolean = false,
  val autoExpand: Boolean = false,
  val allowUnchecking: Boolean = false,
  val initialFocus: Boolean = false,
  val itemSpacing: Dp = 0.dp,
)

/** A tree: its root, options, state and the click/confirm handlers (called with the selected items). */
class TreeModel internal constructor(
  val root: TreeItem<*>,
  val opts: TreeViewOptions,
  val state: StateCell<TreeState>,
  val onItemClick: (HandlerScope.(List<TreeItem<*>>) -> Unit)?,
  val onItemConfirm: (HandlerScope.(List<TreeItem<*>>) -> Propagate)?,
  private val readScope: ReadScope,
) {
  /** The items below the root, depth first (all of them, expanded or not). */
  fun allItems(): List<TreeItem<*>> {
    val out = ArrayList<TreeItem<*>>()
    fun walk(t: TreeItem<*>) {
      t.children(readScope).forEach { out.add(it); walk(it) }
    }
    walk(root)
    return out
  }

  fun isExpanded(item: TreeItem<*>): Boolean {
    val s = state.value
    return item.key !in s.collapsed && (item.initiallyExpanded || item.key in s.expanded)
  }

  fun selectedItems(): List<TreeItem<*>> {
    val sel = state.value.selection
    return allItems().filter { it.key in sel }
  }

  fun select(scope: HandlerScope, item: TreeItem<*>) {
    state.update { copy(selection = setOf(item.key), cursor = item.key) }
    onItemClick?.invoke(scope, listOf(item))
  }

  fun confirm(scope: HandlerScope, item: TreeItem<*>): Propagate? = onItemConfirm?.invoke(scope, listOf(item))

  fun toggle(item: TreeItem<*>) {
    val open = isExpanded(item)
    state.update { if (open) copy(collapsed = collapsed + item.key, expanded = expanded - item.key) else copy(collapsed = collapsed - item.key, expanded = expanded + item.key) }
  }
}

fun NoriaContext.treeModel(
  root: TreeItem<*>,
  opts: TreeViewOptions = TreeViewOptions(),
  state: StateCell<TreeState> = state { TreeState() },
  onItemClick: (HandlerScope.(selected: List<TreeItem<*>>) -> Unit)? = null,
  onItemConfirm: (HandlerScope.(selected: List<TreeItem<*>>) -> Propagate)? = null,
): TreeModel = TreeModel(root, opts, state, onItemClick, onItemConfirm, this)

/** The items selected in [model]. */
fun onTreeSelectionChange(model: TreeModel): List<TreeItem<*>> = model.selectedItems()

/**
 * Shows [model] (not called by the plugin itself; the changes tree of the diff package renders with
 * it). Headless: a "tree" node with a "treeItem" node per visible item: clicking selects it (and
 * toggles a directory), confirming runs the confirm handler.
 */
fun NoriaContext.treeView(model: TreeModel, modifier: Modifier = Modifier) {
  val st = read(model.state)
  node("tree") {
    fun NoriaContext.level(parent: TreeItem<*>, path: List<Any?>, depth: Int) {
      for (child in parent.children(this)) {
        if (!child.isVisible) continue
        val childPath = path + listOf(child.key)
        scope(child.key) {
          val selected = child.key in st.selection
          val opts = TreeItemOpts(isCursor = st.cursor == child.key, selected = selected)
          node(
            "treeItem",
            text = child.name,
            checked = selected.takeIf { it },
            props = mapOf("depth" to depth, "leaf" to child.isLeaf, "expanded" to (!child.isLeaf && model.isExpanded(child))),
            onClick = {
              model.select(this, child)
              if (!child.isLeaf) model.toggle(child)
            },
            onConfirm = { _ -> model.confirm(this, child) },
          ) {
            child.renderFn?.invoke(this, TreePath(childPath), opts)
          }
          if (!child.isLeaf && model.isExpanded(child)) level(child, childPath, depth + 1)
        }
      }
    }
    level(model.root, listOf(model.root.key), 0)
  }
}

/** No horizontal indentation. */
val noXOffset: (ClosureContext, Int) -> Dp = { _, _ -> 0.dp }

fun defaultTreeItemEndPadding(): Dp = 8.dp
