// Stand-in for the host's noria package: the headless UI runtime. A View renders its content with a
// NoriaContext; state cells, memos and scopes are kept per scope by call order, reads are tracked,
// writes mark the view for a new render, and each render records a tree of UiNodes with their handlers.
package noria

import androidx.compose.ui.Modifier
import fleet.compose.foundation.ContextActionsElement
import fleet.compose.foundation.FocusDataElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import noria.model.ActionContext
import noria.model.ClosePopupKey
import noria.model.ContextActionsKey
import noria.ui.events.HandlerScope

/** Adds data to the action context of a subtree (focus data); a node prop or modifier element of this type is applied. */
fun interface ActionContextProvider {
  fun provide(context: ActionContext): ActionContext
}

/** First parameter of the function objects the host calls back (tree offsets, context providers). */
interface ClosureContext

/** Reads state; inside a render every read subscribes the view to the cell. */
interface ReadScope {
  fun <T> read(cell: StateCell<T>): T = cell.value

  fun <T> getCurrent(local: Local<T>): T = local.current
}

/**
 * The composition context. Its only abstract member is [composer]; layout scopes (RowScope, ...) can
 * implement it by delegation: `class RowScopeImpl(ctx: NoriaContext) : RowScope, NoriaContext by ctx`.
 */
interface NoriaContext : ReadScope, ClosureContext {
  val composer: Composer
}

/** A composition local: `current` is the innermost provided value of the render running on this thread. */
class Local<T>(private val default: () -> T) {
  val current: T
    get() {
      val c = Composer.active.get() ?: return default()
      for (i in c.locals.indices.reversed()) {
        val m = c.locals[i]
        @Suppress("UNCHECKED_CAST")
        if (m.containsKey(this)) return m[this] as T
      }
      return default()
    }
}

fun <T> localOf(default: () -> T): Local<T> = Local(default)

/** Provides [value] for [local] to [content]. */
fun <T, R> NoriaContext.provide(local: Local<T>, value: T, content: NoriaContext.() -> R): R {
  composer.locals.add(mapOf(local to value))
  try {
    return content()
  }
  finally {
    composer.locals.removeAt(composer.locals.size - 1)
  }
}

/** A state cell. Reads during a render subscribe that render's view; a write that changes the value invalidates the readers. */
class StateCell<T>(initial: T) {
  private var current: T = initial
  private val readers: MutableSet<View> = ConcurrentHashMap.newKeySet()

  var value: T
    get() {
      Composer.active.get()?.let { c -> if (c.tracking) { readers.add(c.view); c.view.readCells.add(this) } }
      return current
    }
    set(v) {
      synchronized(this) {
        if (v == current) return
        current = v
      }
      val toNotify = ArrayList(readers) // copied through toArray, which a reader removed meanwhile cannot break
      readers.removeAll(toNotify.toSet())
      toNotify.forEach { it.invalidate() }
    }

  var v: T
    get() = value
    set(x) {
      value = x
    }

  fun peek(): T = current

  fun update(f: T.(T) -> T) {
    val old = current
    value = old.f(old)
  }

  fun mutate(f: T.(T) -> T) = update(f)

  internal fun unsubscribe(view: View) {
    readers.remove(view)
  }

  override fun toString(): String = "StateCell($current)"
}

fun <T> StateCell<T>.read(): T = value

fun <T> StateCell<T>.readNonReactive(): T = peek()

fun <T> StateCell<T>.set(v: T) {
  value = v
}

/** One positional scope: slots consumed in call order, and child scopes keyed by (key, occurrence). */
class Frame internal constructor() {
  internal class Slot(val kind: String, val keys: List<Any?>, var value: Any?)

  internal val slots = ArrayList<Slot>()
  internal var cursor = 0
  internal val children = LinkedHashMap<Any, Frame>()
  internal val visited = HashMap<Any, Int>()
  internal val jobs = ArrayList<Job>()

  internal fun begin() {
    cursor = 0
    visited.clear()
  }

  internal fun end() {
    while (slots.size > cursor) disposeSlot(slots.removeAt(slots.size - 1))
    val gone = children.keys.filter { k -> k !in usedKeys }
    gone.forEach { children.remove(it)?.dispose() }
    usedKeys.clear()
  }

  private val usedKeys = HashSet<Any>()

  internal fun child(key: Any?): Frame {
    val n = visited.merge(key ?: NullKey, 1, Int::plus)!!
    val k = listOf(key, n)
    usedKeys.add(k)
    return children.getOrPut(k) { Frame() }
  }

  internal fun slot(kind: String, keys: List<Any?>, init: () -> Any?): Slot {
    if (cursor < slots.size) {
      val s = slots[cursor]
      if (s.kind == kind) {
        cursor++
        if (s.keys != keys) {
          disposeSlot(s)
          // the slot is placed before init runs, so slots that init itself takes (a memo in a memo) come after it
          val fresh = Slot(kind, keys, null)
          slots[cursor - 1] = fresh
          fresh.value = init()
        }
        return slots[cursor - 1]
      }
      // the call order changed: what follows is not the same UI any more
      while (slots.size > cursor) disposeSlot(slots.removeAt(slots.size - 1))
    }
    val s = Slot(kind, keys, null)
    slots.add(s)
    cursor++
    s.value = init()
    return s
  }

  private fun disposeSlot(s: Slot) {
    if (s.kind == "effect") (s.value as? Job)?.cancel()
    (s.value as? Held<*>)?.frame?.dispose()
  }

  /** A memo's value with the frame of the slots its computation took (kept while the memo is). */
  internal class Held<T>(val frame: Frame, val value: T, val dbVersion: Long = -1)

  internal fun dispose() {
    slots.forEach { disposeSlot(it) }
    slots.clear()
    children.values.forEach { it.dispose() }
    children.clear()
  }

  private object NullKey
}

/**
 * A recorded UI node. [kind] is e.g. "text", "button", "checkbox", "textInput", "listItem",
 * "treeItem", "menuItem", "popup", "tab", "dialog", "column", "row", "box". Handlers get a
 * [HandlerScope] whose action context is the nearest [actionContext] up the tree (or the view's).
 */
class UiNode(
  val kind: String,
  var text: String? = null,
  val enabled: Boolean = true,
  val checked: Boolean? = null,
  val value: String? = null,
  val props: Map<String, Any?> = emptyMap(),
  val actionContext: ActionContext? = null,
  val onClick: (HandlerScope.() -> Unit)? = null,
  val onToggle: (HandlerScope.(Boolean) -> Unit)? = null,
  val onInput: (HandlerScope.(String) -> Unit)? = null,
  val onConfirm: (HandlerScope.(String) -> Unit)? = null,
) {
  var parent: UiNode? = null
    internal set
  val children: MutableList<UiNode> = ArrayList()
  var view: View? = null
    internal set

  val interactive: Boolean get() = onClick != null || onToggle != null || onInput != null || onConfirm != null

  /**
   * The view's action context with, from the root down to this node, each node's [actionContext]
   * added and each [ActionContextProvider] among its props (also inside lists and modifiers) applied;
   * inside a popup, its close function.
   */
  fun effectiveActionContext(): ActionContext {
    val chain = generateSequence(this) { it.parent }.toList().asReversed()
    var ctx = view?.actionContext ?: ActionContext.EMPTY
    fun apply(v: Any?) {
      when (v) {
        is ActionContextProvider -> ctx = v.provide(ctx)
        is FocusDataElement -> v.data(ctx)?.let { ctx = it as? ActionContext ?: ctx.put(fleet.compose.foundation.focusDataKey(it::class), it) }
        is ContextActionsElement -> ctx = ctx.put(ContextActionsKey, if (v.override) v.actions else v.actions + ctx[ContextActionsKey].orEmpty())
        // an element is its own only element: one that carries no context ends the walk
        is Modifier.Element -> {}
        is Modifier -> v.elements.forEach { apply(it) }
        is Iterable<*> -> v.forEach { apply(it) }
      }
    }
    for (n in chain) {
      n.actionContext?.let { ctx += it }
      n.props.values.forEach { apply(it) }
      @Suppress("UNCHECKED_CAST")
      if (n.kind == "popup") ctx = ctx.put(ClosePopupKey, n.props["close"] as (() -> Unit)?)
    }
    return ctx
  }

  fun handlerScope(): HandlerScope = HandlerScope.of(effectiveActionContext())

  /** Presses a button / chooses an item; toggles a checkbox when it has no click handler. */
  fun click() {
    val s = handlerScope()
    when {
      onClick != null -> onClick.invoke(s)
      onToggle != null -> onToggle.invoke(s, !(checked ?: false))
      onConfirm != null -> onConfirm.invoke(s, value ?: text ?: "")
      else -> error("node '$kind' has no handler")
    }
  }

  /** Sets a text input and confirms it (Enter). */
  fun type(text: String) {
    val s = handlerScope()
    onInput?.invoke(s, text)
    onConfirm?.invoke(s, text)
  }

  /** Depth-first walk. */
  fun walk(f: (node: UiNode, depth: Int) -> Unit, depth: Int = 0) {
    f(this, depth)
    children.forEach { it.walk(f, depth + 1) }
  }

  /** The nodes that have a handler, in tree order (the numbering [dump] shows). */
  fun controls(): List<UiNode> {
    val out = ArrayList<UiNode>()
    walk({ n, _ -> if (n.interactive) out.add(n) })
    return out
  }

  /** The tree, one node a line, indented by depth; each control is prefixed with its number in [controls]. */
  fun dump(): String = buildString {
    var i = 0
    walk({ n, d ->
      append("  ".repeat(d))
      if (n.interactive) append("[").append(++i).append("] ")
      append(n).append('\n')
    })
  }

  override fun toString(): String = buildString {
    append(kind)
    text?.let { append(" \"").append(it).append('"') }
    checked?.let { append(if (it) " [x]" else " [ ]") }
    value?.let { append(" =").append(it) }
    if (!enabled) append(" (disabled)")
  }
}

/**
 * Records a node in the current render and renders [content] as its children. The call that other
 * packages' composables make, e.g. `node("button", text, onClick = onClick)` or
 * `node("column") { content() }`.
 */
fun NoriaContext.node(
  kind: String,
  text: String? = null,
  enabled: Boolean = true,
  checked: Boolean? = null,
  value: String? = null,
  props: Map<String, Any?> = emptyMap(),
  actionContext: ActionContext? = null,
  onClick: (HandlerScope.() -> Unit)? = null,
  onToggle: (HandlerScope.(Boolean) -> Unit)? = null,
  onInput: (HandlerScope.(String) -> Unit)? = null,
  onConfirm: (HandlerScope.(String) -> Unit)? = null,
  content: (NoriaContext.() -> Unit)? = null,
): UiNode {
  val n = UiNode(kind, text, enabled, checked, value, props, actionContext, onClick, onToggle, onInput, onConfirm)
  val c = composer
  n.view = c.view
  val parent = c.nodes.last()
  n.parent = parent
  parent.children.add(n)
  if (content != null) {
    c.nodes.add(n)
    try {
      content()
    }
    finally {
      c.nodes.removeAt(c.nodes.size - 1)
    }
  }
  return n
}

/** Runs [content] in a child scope keyed by [key] (call order among equal keys disambiguates). */
fun <R> NoriaContext.scope(key: Any?, content: NoriaContext.() -> R): R {
  composer.enter(key)
  try {
    return content()
  }
  finally {
    composer.exit()
  }
}

/** The rendering machinery behind one [View]'s contexts. */
class Composer internal constructor(val view: View) : NoriaContext {
  override val composer: Composer get() = this
  internal val frames = ArrayList<Frame>()
  internal val nodes = ArrayList<UiNode>()
  internal val locals = ArrayList<Map<Local<*>, Any?>>()
  internal var tracking = true

  val frame: Frame get() = frames.last()

  fun enter(key: Any?) {
    val f = frame.child(key)
    f.begin()
    frames.add(f)
  }

  fun exit() {
    check(frames.size > 1) { "exitScope without enterScope" }
    frames.removeAt(frames.size - 1).end()
  }

  internal fun <T> slot(kind: String, keys: List<Any?>, init: () -> T): Frame.Slot = frame.slot(kind, keys, init)

  /** Runs [calc] in a frame of its own, so that the slots it takes do not shift those of later renders. */
  internal fun <T> held(calc: () -> T, f: Frame = Frame()): Frame.Held<T> {
    val version = com.jetbrains.rhizomedb.Db.readState().version
    f.begin()
    frames.add(f)
    try {
      return Frame.Held(f, calc(), version)
    }
    finally {
      frames.removeAt(frames.size - 1)
    }
  }

  companion object {
    internal val active = ThreadLocal<Composer?>()

    /** The context of the render running on this thread, if any (for reactive reads elsewhere). */
    fun current(): Composer? = active.get()
  }
}

/**
 * A headless view: [render] runs [content] and returns the recorded tree; a write to any cell read by
 * the last render sets [dirty] and calls [onInvalidate]. Effects run in [coroutineScope].
 */
class View(
  val name: String,
  var actionContext: ActionContext = ActionContext.EMPTY,
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  val content: NoriaContext.() -> Unit,
) {
  private val rootFrame = Frame()
  internal val readCells: MutableSet<StateCell<*>> = ConcurrentHashMap.newKeySet()

  @Volatile
  var dirty: Boolean = true
    private set
  var onInvalidate: (() -> Unit)? = null
  var root: UiNode = UiNode("view", name)
    private set
  private var rendering = false

  fun invalidate() {
    dirty = true
    if (!rendering) onInvalidate?.invoke()
  }

  @Synchronized
  fun render(): UiNode {
    live.add(this)
    readCells.forEach { it.unsubscribe(this) }
    readCells.clear()
    dirty = false
    val c = Composer(this)
    val r = UiNode("view", name, actionContext = actionContext)
    r.view = this
    c.frames.add(rootFrame)
    c.nodes.add(r)
    rootFrame.begin()
    val prev = Composer.active.get()
    Composer.active.set(c)
    rendering = true
    try {
      com.jetbrains.rhizomedb.Db.snapshot { c.content() }
    }
    finally {
      rendering = false
      Composer.active.set(prev)
      rootFrame.end()
    }
    root = r
    return r
  }

  /** Renders again while some cell read by the last render has changed (at most [limit] times). */
  fun renderIfDirty(limit: Int = 10): UiNode {
    var i = 0
    while (dirty && i++ < limit) render()
    return root
  }

  fun dispose() {
    live.remove(this)
    readCells.forEach { it.unsubscribe(this) }
    readCells.clear()
    rootFrame.dispose()
  }

  companion object {
    private val live: MutableSet<View> = ConcurrentHashMap.newKeySet()

    /** The views rendered and not disposed. */
    fun all(): List<View> = live.toList()

    /** Marks every live view for a new render (e.g. after a database change, which cells do not track). */
    fun invalidateAll() {
      all().forEach { it.invalidate() }
    }
  }
}

/** A cell kept in this scope; [init] runs once, and again whenever [keys] change. */
fun <T> NoriaContext.state(vararg keys: Any?, init: () -> T): StateCell<T> {
  @Suppress("UNCHECKED_CAST")
  return composer.slot("state", keys.toList()) { StateCell(init()) }.value as StateCell<T>
}

/** A cell kept in this scope; also takes a function object as its initializer (`state(Factory)`). */
fun <T> NoriaContext.state(init: () -> T): StateCell<T> {
  @Suppress("UNCHECKED_CAST")
  return composer.slot("state", emptyList()) { StateCell(init()) }.value as StateCell<T>
}

/**
 * A value computed once per scope and again whenever [keys] change; like the host's, it follows the database
 * it reads: after a database change it is computed again (its slots kept, in the same frame).
 */
fun <T> NoriaContext.memo(vararg keys: Any?, calc: () -> T): T {
  val slot = composer.slot("memo", keys.toList()) { composer.held(calc) }
  @Suppress("UNCHECKED_CAST")
  var held = slot.value as Frame.Held<T>
  if (held.dbVersion != com.jetbrains.rhizomedb.Db.readState().version) {
    held = composer.held(calc, held.frame)
    slot.value = held
  }
  return held.value
}

fun <T> NoriaContext.remember(vararg keys: Any?, calc: () -> T): T {
  @Suppress("UNCHECKED_CAST")
  return (composer.slot("remember", keys.toList()) { composer.held(calc) }.value as Frame.Held<T>).value
}

/** An independently recomposed region; headless it renders in its own scope. */
fun <R> NoriaContext.boundary(content: NoriaContext.() -> R): R = scope("boundary", content)

/**
 * Starts [block] in the view's coroutine scope; it is cancelled and restarted when [keys] change and
 * cancelled when this scope leaves the tree (LaunchedEffect and similar build on it).
 */
fun NoriaContext.effect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  val c = composer
  // the block's class stands for its call site: effects of two branches are two effects
  c.slot("effect", keys.toList() + block.javaClass) { c.view.coroutineScope.launch(block = block) }
}

/** Runs [f] with read tracking off (reads do not subscribe the view). */
fun <R> NoriaContext.untracked(f: () -> R): R {
  val c = composer
  val old = c.tracking
  c.tracking = false
  try {
    return f()
  }
  finally {
    c.tracking = old
  }
}
