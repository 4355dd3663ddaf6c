// Stand-in for the host's fleet.frontend.layout package: windows, their layouts, the tabs opened in them
// and the dialogs shown over them, all kept as entities; a shown dialog carries a headless view.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.dialogRenderers
import fleet.frontend.navigation.ViewEntity
import kotlinx.serialization.builtins.serializer
import noria.View
import noria.model.ActionContext

/** A window of the host. The host keeps one; [lastFocusedWindow] creates it on first use. */
data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val titleAttr = requiredValue("title", String.serializer())
  }

  val title: String by titleAttr
}

/** The layout (tabs, panels, dialogs) of one window. */
data class LayoutEntity(override val eid: EID) : Entity {
  companion object : EntityType<LayoutEntity>(LayoutEntity::class, ::LayoutEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
  }

  val window: WindowEntity by windowAttr
}

/** Creates a window and its layout. */
fun ChangeScope.openWindow(title: String = "main"): WindowEntity {
  val window = new(WindowEntity) { it[WindowEntity.titleAttr] = title }
  new(LayoutEntity) { it[LayoutEntity.windowAttr] = window }
  return window
}

/** The window that had the focus last (the newest one); opened on first use. */
fun lastFocusedWindow(): WindowEntity =
  WindowEntity.all().lastOrNull() ?: Db.transact { tx -> WindowEntity.all().lastOrNull() ?: tx.openWindow() }

fun WindowEntity.layout(): LayoutEntity =
  LayoutEntity.windowAttr.entity(this) ?: Db.transact { tx ->
    LayoutEntity.windowAttr.entity(this) ?: tx.new(LayoutEntity) { it[LayoutEntity.windowAttr] = this@layout }
  }

@JvmName("layoutOf")
fun layout(window: WindowEntity): LayoutEntity = window.layout()

// ---- tabs ----

/** Where a tab (tool window) sits in the window. */
enum class ToolPosition {
  LeftPanel, RightPanel, BottomPanel, BottomPanelLeft, BottomPanelRight, Editor
}

/** The tab a view is shown in: its layout and position. Deleting it closes the view. */
data class TabEntity(override val eid: EID) : Entity {
  companion object : EntityType<TabEntity>(TabEntity::class, ::TabEntity) {
    val viewAttr = requiredRef<ViewEntity>("view", RefFlags.CASCADE_DELETE_BY, RefFlags.CASCADE_DELETE, RefFlags.UNIQUE)
    val layoutAttr = requiredRef<LayoutEntity>("layout", RefFlags.CASCADE_DELETE_BY)
    val positionAttr = requiredTransient<ToolPosition>("position")
  }

  val view: ViewEntity by viewAttr
  val layout: LayoutEntity by layoutAttr
  val position: ToolPosition by positionAttr
}

/** A group of tabs sharing one position. */
data class TabGroup(val position: ToolPosition)

fun ViewEntity.tab(): TabEntity? = TabEntity.viewAttr.entity(this)

val TabEntity.tabGroup: TabGroup?
  get() = TabGroup(position)

fun TabGroup.toToolPosition(): ToolPosition = position

/**
 * How a view is shown. Every option the callers use is accepted; the headless host honours
 * [preview] / [ephemeral] and the choice of window ([targetWindowOrDefault]), and ignores the rest.
 */
data class ShowOpts(
  val requestFocus: Boolean = true,
  val reuseExisting: Boolean = false,
  val window: WindowEntity? = null,
  val isDurable: Boolean = false,
  val preview: Boolean = false,
  val effect: Boolean = true,
  val parent: LayoutEntity? = null,
  val scope: WindowEntity? = null,
  val windowRequest: WindowEntity? = null,
  val renderIfPreviouslyClosed: Boolean = true,
  val sourceLayout: LayoutEntity? = null,
  val entity: ViewEntity? = null,
  val targetWindow: WindowEntity? = null,
  val ephemeral: Boolean = false,
  val asTabIfAlreadyExists: Boolean = false,
  val workspaceScope: Boolean = true,
  val startClock: Boolean = false,
  val pushToHistory: Boolean = true,
  val codeRef: Any? = null,
  val debounce: Boolean = false,
) {
  /** The window the view goes to. */
  val targetWindowOrDefault: WindowEntity
    get() = window ?: windowRequest ?: targetWindow ?: scope ?: parent?.window ?: sourceLayout?.window ?: lastFocusedWindow()
}

// ---- dialogs ----

/** Identifies a kind of dialog; the plugin registers a renderer for it (`dialogRenderer`). */
data class DialogKey<T : Entity>(val id: String)

/** What closes a dialog besides deleting it. */
enum class CloseOn { CANCEL }

/**
 * A shown dialog over [layout] for [userEntity]. Deleting it closes the dialog (and deletes the
 * user entity); deleting the user entity or the layout closes it too. [view] renders it headlessly.
 */
data class DialogEntity<T : Entity>(override val eid: EID) : Entity {
  companion object : EntityType<DialogEntity<*>>(DialogEntity::class, { DialogEntity<Entity>(it) }) {
    val keyAttr = requiredTransient<DialogKey<*>>("key")
    val layoutAttr = requiredRef<LayoutEntity>("layout", RefFlags.CASCADE_DELETE_BY)
    val userEntityAttr = requiredRef<Entity>("userEntity", RefFlags.CASCADE_DELETE_BY, RefFlags.CASCADE_DELETE)
    val closeOnAttr = requiredTransient<Set<CloseOn>>("closeOn")
    val focusPolicyAttr = requiredTransient<DialogFocusPolicy>("focusPolicy")
    val viewAttr = requiredTransient<View>("view")
  }

  val key: DialogKey<*> by keyAttr
  val layout: LayoutEntity by layoutAttr
  val closeOn: Set<CloseOn> by closeOnAttr
  val focusPolicy: DialogFocusPolicy by focusPolicyAttr
  val view: View by viewAttr

  @Suppress("UNCHECKED_CAST")
  val userEntity: T
    get() = this[userEntityAttr] as T

  /** The dialog as something that can be closed; `dispose()` runs in (or joins) a transaction. */
  fun asMut(): MutableDialog<T> = MutableDialog(this)
}

class MutableDialog<T : Entity>(val dialog: DialogEntity<T>) {
  fun dispose() {
    Db.transact { tx -> if (tx.exists(dialog)) tx.delete(dialog) }
  }
}

/**
 * Shows the dialog registered under [dialogKey] for [userEntity] over [windowEntity] (a layout).
 * The dialog's view renders the registered renderer; its close callback deletes the dialog.
 */
fun <T : Entity> ChangeScope.showDialog(
  windowEntity: LayoutEntity,
  dialogKey: DialogKey<T>,
  userEntity: T,
  closeOn: Set<CloseOn> = setOf(CloseOn.CANCEL),
  focusPolicy: DialogFocusPolicy = DialogFocusPolicy.MODAL,
): DialogEntity<T> {
  @Suppress("UNCHECKED_CAST")
  val registration = dialogRenderers[dialogKey] as fleet.frontend.DialogRendererRegistration<T>?
  lateinit var dialog: DialogEntity<T>
  val view = View("dialog ${dialogKey.id}", ActionContext.EMPTY.put(FleetDataKeys.window, windowEntity.window)) {
    val d = dialog
    if (d.exists()) {
      registration?.renderer?.invoke(this, d) { d.asMut().dispose() }
    }
  }
  @Suppress("UNCHECKED_CAST")
  dialog = new(DialogEntity) {
    it[DialogEntity.keyAttr] = dialogKey
    it[DialogEntity.layoutAttr] = windowEntity
    it[DialogEntity.userEntityAttr] = userEntity
    it[DialogEntity.closeOnAttr] = closeOn
    it[DialogEntity.focusPolicyAttr] = focusPolicy
    it[DialogEntity.viewAttr] = view
  } as DialogEntity<T>
  return dialog
}

fun hasModalDialogs(layout: LayoutEntity): Boolean =
  DialogEntity.layoutAttr.entities(layout).any { it.focusPolicy == DialogFocusPolicy.MODAL }
