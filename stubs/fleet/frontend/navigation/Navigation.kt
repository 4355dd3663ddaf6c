// Stand-in for the host's fleet.frontend.navigation package: view types the plugin registers, opening
// and re-targeting views (`navigate`), each open view kept as an entity with a headless noria view,
// and the navigation data / action that the UI puts into action contexts.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.frontend.ui.editor.EditorGutter
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.layout
import fleet.frontend.layout.tab
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Contributions
import fleet.navigation.common.api.ViewLocation
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.scope
import noria.View
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionRegistry
import noria.model.DataKey
import noria.model.ThemeKey

/** Names a view type; [L] is the type of its locations. */
data class ViewTypeId<L>(val id: String)

/** What a view draws. */
class Renderer(val content: NoriaContext.() -> Unit)

/** Handle of an open view, given to its builder. */
class ViewHandle<L>(val viewType: ViewTypeId<L>)

class ClosingPolicyBuilder {
  internal var canBeAutomaticallyClosed: () -> Boolean = { false }

  fun canBeAutomaticallyClosed(check: () -> Boolean) {
    canBeAutomaticallyClosed = check
  }
}

/** Configures one open view; ends with its [Renderer]. */
class ViewBuilder<L> internal constructor() {
  var saveSensitive: Boolean = false
  var statusBar: Renderer? = null
  internal val closingPolicy = ClosingPolicyBuilder()
  internal var navigationHandler: (suspend (L) -> Unit)? = null
  internal var currentLocationProvider: (() -> L)? = null
  internal var persistentLocationProvider: (() -> L?)? = null

  fun closingPolicy(block: ClosingPolicyBuilder.() -> Unit) {
    closingPolicy.block()
  }

  /** How a navigation to a new location inside this open view is applied. */
  fun navigationSupport(handler: suspend (L) -> Unit) {
    navigationHandler = handler
  }

  fun onNavigate(handler: suspend (L) -> Unit) {
    navigationHandler = handler
  }

  fun currentLocation(provider: () -> L) {
    currentLocationProvider = provider
  }

  fun persistentLocation(provider: () -> L?) {
    persistentLocationProvider = provider
  }

  fun location(provider: () -> L) {
    currentLocationProvider = provider
    persistentLocationProvider = provider
  }

  fun renderer(content: NoriaContext.() -> Unit): Renderer = Renderer(content)

  fun Renderer(content: NoriaContext.() -> Unit): Renderer = fleet.frontend.navigation.Renderer(content)
}

/** A view opened by an [ViewTypeBuilder.Open] handler: its entity and how to build it. */
class OpenedView<L>(val entity: Entity, val build: ViewBuilder<L>.(ViewHandle<L>) -> Renderer)

/** Receiver of an `Open` handler. */
class ViewOpener<L> internal constructor() {
  fun View(entity: Entity, build: ViewBuilder<L>.(ViewHandle<L>) -> Renderer): OpenedView<L> = OpenedView(entity, build)
}

/** The block of `viewType(..) { }`. */
class ViewTypeBuilder<L> internal constructor(val id: ViewTypeId<L>, val serializer: KSerializer<L>) {
  var displayName: String = id.id
  var tooltipText: String? = null
  var icon: ThemeKey<String>? = null
  var defaultPosition: ToolPosition = ToolPosition.Editor
  var navigateAcrossTabGroups: Boolean = false
  var defaultLocation: L? = null
    private set
  internal var open: (suspend ViewOpener<L>.(L) -> OpenedView<L>)? = null

  fun defaultLocation(location: L) {
    defaultLocation = location
  }

  fun Open(handler: suspend ViewOpener<L>.(L) -> OpenedView<L>) {
    open = handler
  }
}

/** Registers a view type (recorded under "viewType"). */
fun <L> ContributionScope.viewType(id: ViewTypeId<L>, serializer: KSerializer<L>, build: ViewTypeBuilder<L>.() -> Unit) {
  register("viewType", ViewTypeBuilder(id, serializer).apply(build))
}

/**
 * Opens, at its default location, each panel's view type that has no view open yet: the host shows
 * its tool windows once a plugin is loaded.
 */
suspend fun openPanelViews() {
  for (type in Contributions.of<ViewTypeBuilder<*>>("viewType")) {
    @Suppress("UNCHECKED_CAST")
    val typed = type as ViewTypeBuilder<Any?>
    val location = typed.defaultLocation ?: continue
    if (typed.defaultPosition != ToolPosition.Editor && ViewEntity.viewTypeAttr.entities(typed.id.id).none { it.exists() }) {
      navigate(typed.id, location)
    }
  }
}

fun registeredViewType(id: String): ViewTypeBuilder<*>? =
  Contributions.of<ViewTypeBuilder<*>>("viewType").lastOrNull { it.id.id == id } ?: editorViewType.takeIf { it.id.id == id }

/** The host's own view type: a file's editor (its gutter, headless), at the file's address. */
private val editorViewType: ViewTypeBuilder<FileAddress> by lazy {
  ViewTypeBuilder(ViewTypeId<FileAddress>(fleet.diff.frontend.EDITOR_VIEW_TYPE_ID), FileAddress.serializer()).apply {
    displayName = "editor"
    Open { address ->
      val editor = fleet.diff.frontend.loadWorkingCopyEditor(address) ?: error("no file $address")
      View(editor) {
        currentLocation { address }
        Renderer { EditorGutter(editor, fleet.kernel.plugins.lastLoadedPluginScope!!) }
      }
    }
  }
}

/** An open view: its type, the entity it shows, its title, its builder and its headless [view]. */
data class ViewEntity(override val eid: EID) : Entity {
  companion object : EntityType<ViewEntity>(ViewEntity::class, ::ViewEntity) {
    val viewTypeAttr = requiredValue("viewType", String.serializer(), Indexing.INDEXED)
    val entityAttr = requiredRef<Entity>("entity", RefFlags.CASCADE_DELETE_BY)
    val titleAttr = requiredValue("title", String.serializer())
    val previewAttr = requiredValue("preview", Boolean.serializer())
    val builderAttr = requiredTransient<ViewBuilder<*>>("builder")
    val viewAttr = requiredTransient<View>("view")
  }

  val viewTypeId: String by viewTypeAttr
  val entity: Entity by entityAttr
  val title: String by titleAttr
  val preview: Boolean by previewAttr
  val builder: ViewBuilder<*> by builderAttr
  val view: View by viewAttr
}

/** The open view showing this entity, if any. */
fun Entity.viewEntity(): ViewEntity? = ViewEntity.entityAttr.entities(this).firstOrNull()

/**
 * Opens a view of [viewType] at [viewArgs]. An open view of that type whose current location equals
 * [viewArgs] is reused as it is; else the newest open view of that type that handles navigation
 * (`onNavigate` / `navigationSupport`) is re-targeted to [viewArgs]; else the type's `Open` handler
 * creates a new view, in a tab of the window [ShowOpts] names. A non-preview open makes a reused
 * preview permanent; a new preview replaces the type's previous preview. Returns the view.
 */
suspend fun <L> navigate(viewType: ViewTypeId<L>, viewArgs: L, showOpts: ShowOpts = ShowOpts()): ViewEntity? =
  // one navigation at a time, as on the host's UI thread (a navigation started inside one runs at once)
  if (coroutineContext[Navigating.Key] != null) navigateNow(viewType, viewArgs, showOpts)
  else navigation.withLock { withContext(Navigating()) { navigateNow(viewType, viewArgs, showOpts) } }

private val navigation = Mutex()

private class Navigating : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<Navigating>
}

private suspend fun <L> navigateNow(viewType: ViewTypeId<L>, viewArgs: L, showOpts: ShowOpts): ViewEntity? {
  // an ephemeral open is a preview too
  val preview = showOpts.preview || showOpts.ephemeral
  @Suppress("UNCHECKED_CAST")
  val type = registeredViewType(viewType.id) as ViewTypeBuilder<L>? ?: error("view type ${viewType.id} is not registered")
  val open = ViewEntity.viewTypeAttr.entities(viewType.id).filter { it.exists() }
  @Suppress("UNCHECKED_CAST")
  fun ViewEntity.typedBuilder() = builder as ViewBuilder<L>
  val same = open.firstOrNull { it.typedBuilder().currentLocationProvider?.invoke() == viewArgs }
  val reusable = same ?: open.lastOrNull { it.typedBuilder().navigationHandler != null }
  if (reusable != null) {
    if (reusable != same) {
      reusable.typedBuilder().navigationHandler?.invoke(viewArgs)
    }
    if (!preview && reusable.preview) {
      change { reusable[ViewEntity.previewAttr] = false }
    }
    return reusable
  }
  val handler = type.open ?: error("view type ${viewType.id} has no Open handler")
  val opened = ViewOpener<L>().handler(viewArgs)
  val builder = ViewBuilder<L>()
  val renderer = builder.(opened.build)(ViewHandle(viewType))
  val window = showOpts.targetWindowOrDefault
  val view = View(type.displayName, ActionContext.EMPTY.put(FleetDataKeys.window, window)) {
    renderer.content(this)
    // the status bar the view sets is shown under it
    builder.statusBar?.let { statusBar -> scope("statusBar") { statusBar.content(this) } }
  }
  return change {
    // a preview replaces the previous preview of the same type
    if (preview) {
      open.filter { it.preview && exists(it) }.forEach { delete(it) }
    }
    val viewEntity = new(ViewEntity) {
      it[ViewEntity.viewTypeAttr] = viewType.id
      it[ViewEntity.entityAttr] = opened.entity
      it[ViewEntity.titleAttr] = type.displayName
      it[ViewEntity.previewAttr] = preview
      it[ViewEntity.builderAttr] = builder
      it[ViewEntity.viewAttr] = view
    }
    new(TabEntity) {
      it[TabEntity.viewAttr] = viewEntity
      it[TabEntity.layoutAttr] = window.layout()
      it[TabEntity.positionAttr] = type.defaultPosition
    }
    viewEntity
  }
}

/** Closes an open view (its tab goes with it). */
fun ChangeScope.closeView(view: ViewEntity) {
  view.tab()?.let { if (exists(it)) delete(it) }
  if (exists(view)) delete(view)
}

// ---- navigation data and the Navigate action ----

enum class ContextFileType { File, Directory }

/** A file an action applies to. */
data class ContextFile(val address: FileAddress, val type: ContextFileType = ContextFileType.File)

/**
 * Where the Navigate action goes: [locations] (also given as [navigationLocations] or as the trailing
 * lambda) are computed when the action runs.
 */
class NavigationData(
  val requestFocus: Boolean = true,
  val preview: Boolean = false,
  val dismissPopup: Boolean = true,
  navigationLocations: (suspend (ActionContext) -> List<ViewLocation<*>>)? = null,
  locations: (suspend (ActionContext) -> List<ViewLocation<*>>)? = null,
) {
  val locations: suspend (ActionContext) -> List<ViewLocation<*>> = locations ?: navigationLocations ?: { emptyList() }
}

object NavigationDataKeys {
  val navigationData: DataKey<NavigationData> = DataKey("navigationData")
}

/** Actions of the host's navigation; performing [Navigate] opens the locations of the context's [NavigationData]. */
enum class NavigationActionId(val id: String) {
  Navigate("navigation.navigate");

  companion object {
    init {
      ActionRegistry.register(Action(Navigate.id, "Navigate") {
        val data = required(NavigationDataKeys.navigationData).value
        callback {
          coroutineScope.launch {
            data.locations(actionContext).forEach { location -> navigateTo(location, ShowOpts(requestFocus = data.requestFocus, preview = data.preview)) }
          }
        }
      })
    }
  }
}

private suspend fun navigateTo(location: ViewLocation<*>, opts: ShowOpts) {
  @Suppress("UNCHECKED_CAST")
  navigate(ViewTypeId<Any?>(location.viewTypeId), location.location, opts)
}
