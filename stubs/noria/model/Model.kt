// Stand-in for the host's noria.model package: action contexts (immutable typed maps), data keys,
// triggers, the action builder/registry that performs actions, themes and theme keys.
package noria.model

import fleet.common.document.DocumentEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import noria.model.components.editor.TextAttributesKey

/** A typed key of an [ActionContext]. */
open class DataKey<T>(val name: String) {
  override fun toString(): String = "DataKey($name)"
}

/** An immutable typed map; [put] returns a new context. */
class ActionContext private constructor(private val map: Map<DataKey<*>, Any?>) {
  constructor() : this(emptyMap())

  fun <T> put(key: DataKey<T>, value: T?): ActionContext = ActionContext(if (value == null) map - key else map + (key to value))

  /** The lowered three-argument form; the third argument repeats the key. */
  fun <T> put(key: DataKey<T>, value: T?, @Suppress("UNUSED_PARAMETER") sameKey: DataKey<*>): ActionContext = put(key, value)

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = map[key] as T?

  fun contains(key: DataKey<*>): Boolean = key in map

  operator fun plus(other: ActionContext): ActionContext = ActionContext(map + other.map)

  val keys: Set<DataKey<*>> get() = map.keys

  override fun toString(): String = map.entries.joinToString(prefix = "ActionContext(", postfix = ")") { "${it.key.name}=${it.value}" }

  companion object {
    val EMPTY: ActionContext = ActionContext()
  }
}

/** A key binding / event an action or handler can be bound to. */
open class Trigger(val id: String) {
  override fun toString(): String = id
}

object CommonTrigger {
  val Select: Trigger = Trigger("Select")
  val Toggle: Trigger = Trigger("Toggle")
  val Cancel: Trigger = Trigger("Cancel")
  val ConfirmDialog: Trigger = Trigger("ConfirmDialog")
  val ClosePopup: Trigger = Trigger("ClosePopup")
}

enum class Propagate { STOP, CONTINUE }

/** What a presenter block ends with; [builder] holds what it registered. */
class Presenter internal constructor(val builder: ActionBuilder)

/** A value the action requires from the context; reading [value] fails when it is absent. */
class RequiredData<T> internal constructor(private val key: DataKey<T>, private val context: ActionContext) {
  val value: T get() = context[key] ?: throw ActionUnavailable("${key.name} is not in the action context")
}

class ActionUnavailable(message: String) : RuntimeException(message)

/** Receiver of an action's callback. */
class ActionCallbackScope(val actionContext: ActionContext, val coroutineScope: CoroutineScope)

/** Runs a presenter block against one context and collects what it registers. */
class ActionBuilder(val id: String, val displayName: String?, val actionContext: ActionContext) {
  val tagList: MutableList<Any?> = ArrayList()
  val shortcuts: MutableList<Trigger> = ArrayList()
  var callback: (ActionCallbackScope.() -> Unit)? = null
    private set
  var available: Boolean = true
    private set

  fun tags(vararg tags: Any?) {
    tagList.addAll(tags)
  }

  fun <T> required(key: DataKey<T>): RequiredData<T> {
    if (actionContext[key] == null) available = false
    return RequiredData(key, actionContext)
  }

  fun shortcut(trigger: Trigger) {
    shortcuts.add(trigger)
  }

  fun callback(f: ActionCallbackScope.() -> Unit) {
    callback = f
  }

  /** Presentation that depends on the context; headless it runs at once (unless a required value is absent). */
  fun dynamic(f: ActionBuilder.() -> Unit): Presenter {
    if (available) {
      try {
        f()
      }
      catch (_: ActionUnavailable) {
        available = false
      }
    }
    return Presenter(this)
  }
}

/** An action: an id, a display name and its presenter block. */
class Action(val id: String, val displayName: String, val presenter: ActionBuilder.() -> Any?) {
  /** Presents the action in [context]; returns the callback, or null when it has nothing to run. */
  fun present(context: ActionContext): (ActionCallbackScope.() -> Unit)? {
    val b = ActionBuilder(id, displayName, context)
    try {
      b.presenter()
    }
    catch (_: ActionUnavailable) {
      return null
    }
    return if (b.available) b.callback else null
  }

  override fun toString(): String = "Action($id, $displayName)"
}

fun buildAction(id: String, displayName: String, builder: ActionBuilder.() -> Unit): Action = Action(id, displayName, builder)

/** Registered actions by id and handlers of triggers; [performAction] dispatches through it. */
object ActionRegistry {
  private val actions = LinkedHashMap<String, Action>()
  private val triggerHandlers = LinkedHashMap<Trigger, MutableList<(ActionContext) -> Boolean>>()

  /** Where action callbacks run. */
  @Volatile
  var coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Synchronized
  fun register(action: Action) {
    actions[action.id] = action
  }

  @Synchronized
  fun unregister(id: String) {
    actions.remove(id)
  }

  @Synchronized
  fun get(id: String): Action? = actions[id]

  @Synchronized
  fun ids(): List<String> = actions.keys.toList()

  /** [handler] returns true when it handled the trigger; the latest registered handler goes first. */
  @Synchronized
  fun onTrigger(trigger: Trigger, handler: (ActionContext) -> Boolean) {
    triggerHandlers.getOrPut(trigger) { ArrayList() }.add(0, handler)
  }

  fun perform(context: ActionContext, action: Action): Boolean {
    val cb = action.present(context) ?: return false
    ActionCallbackScope(context, coroutineScope).cb()
    return true
  }

  /** Performs the action [id]: the context action of that id offered around the control, else the registered one. */
  fun perform(context: ActionContext, id: String): Boolean =
    (context[ContextActionsKey]?.firstOrNull { it.id == id } ?: get(id))?.let { perform(context, it) } ?: false

  /** ClosePopup closes the popup the context was taken in ([ClosePopupKey]). */
  fun perform(context: ActionContext, trigger: Trigger): Boolean {
    if (trigger == CommonTrigger.ClosePopup) context[ClosePopupKey]?.let { it(); return true }
    val hs = synchronized(this) { triggerHandlers[trigger]?.toList().orEmpty() }
    if (hs.any { it(context) }) return true
    val bound = synchronized(this) { actions.values.toList() }
    return bound.any { a ->
      val b = ActionBuilder(a.id, a.displayName, context)
      runCatching { a.presenter(b) }
      trigger in b.shortcuts && perform(context, a)
    }
  }
}

/** The context actions (`Modifier.contextActions` / `overrideContextActions`) offered around a control, innermost first. */
val ContextActionsKey: DataKey<List<Action>> = DataKey("contextActions")

/** Closes the popup around a control (its "close" prop). */
val ClosePopupKey: DataKey<() -> Unit> = DataKey("closePopup")

fun performAction(actionContext: ActionContext, actionId: String): Boolean = ActionRegistry.perform(actionContext, actionId)

fun performAction(actionContext: ActionContext, trigger: Trigger): Boolean = ActionRegistry.perform(actionContext, trigger)

/** A theme key; [default] is what a theme without an entry for it returns. */
open class ThemeKey<T>(val id: String, val default: T? = null) {
  override fun equals(other: Any?): Boolean = other is ThemeKey<*> && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = id
}

/** Values by theme key id. A missing key yields the key's default, or its id for keys without one (icon keys). */
class Theme(val values: Map<String, Any?> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ThemeKey<T>): T = (values[key.id] ?: key.default ?: key.id) as T
}

/** Text attribute keys of the editor's colour scheme used for diffs. */
class EditorScheme {
  val diffAdded: TextAttributesKey = TextAttributesKey("diffAdded")
  val diffAddedWithBorder: TextAttributesKey = TextAttributesKey("diffAddedWithBorder")
  val diffAddedResolved: TextAttributesKey = TextAttributesKey("diffAddedResolved")
  val diffAddedWord: TextAttributesKey = TextAttributesKey("diffAddedWord")
  val diffModified: TextAttributesKey = TextAttributesKey("diffModified")
  val diffModifiedResolved: TextAttributesKey = TextAttributesKey("diffModifiedResolved")
  val diffModifiedWord: TextAttributesKey = TextAttributesKey("diffModifiedWord")
  val diffDeleted: TextAttributesKey = TextAttributesKey("diffDeleted")
  val diffDeletedWithBorder: TextAttributesKey = TextAttributesKey("diffDeletedWithBorder")
  val diffDeletedResolved: TextAttributesKey = TextAttributesKey("diffDeletedResolved")
  val diffDeletedEmpty: TextAttributesKey = TextAttributesKey("diffDeletedEmpty")
  val diffConflict: TextAttributesKey = TextAttributesKey("diffConflict")
  val diffConflictResolved: TextAttributesKey = TextAttributesKey("diffConflictResolved")
  val transparent: TextAttributesKey = TextAttributesKey("transparent")

  companion object {
    val DEFAULT: EditorScheme = EditorScheme()
  }
}

@get:JvmName("editorSchemeDefault")
val editorScheme: EditorScheme
  get() = EditorScheme.DEFAULT

val DocumentEntity.editorScheme: EditorScheme
  get() = EditorScheme.DEFAULT

fun getEditorScheme(): EditorScheme = EditorScheme.DEFAULT
