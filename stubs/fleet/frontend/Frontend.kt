// Stand-in for the host's fleet.frontend package: VCS status of files and its provider entity, the
// plugin-scope local, and the registries of dialog, gutter-widget and interline renderers and of the
// window-header widgets, and the clipboard.
package fleet.frontend

import andel.lines.GutterWidget
import andel.lines.Interline
import androidx.compose.ui.graphics.Color
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.settings.SettingsKey
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.BoundedOpenMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import noria.Local
import noria.NoriaContext
import noria.StateCell
import noria.localOf
import noria.model.ThemeKey
import noria.ui.components.editor.EditorData
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** The VCS state of one file, as the file tree and the tabs show it. */
enum class VcsStatus {
  Added, Modified, Removed, Moved, Untracked, Ignored, Conflicted, Unchanged
}

/** The colour a file name takes for [this] status; null for files drawn in the plain colour. */
fun VcsStatus.maybeStatusColor(): ThemeKey<Color>? = when (this) {
  VcsStatus.Unchanged -> null
  else -> ThemeKey("vcs.status.${name.lowercase()}", Color(statusArgb.getValue(this)))
}

private val statusArgb: Map<VcsStatus, Long> = mapOf(
  VcsStatus.Added to 0xFF5FB865,
  VcsStatus.Modified to 0xFF5C9DE6,
  VcsStatus.Removed to 0xFF8C8C8C,
  VcsStatus.Moved to 0xFF5C9DE6,
  VcsStatus.Untracked to 0xFFD1675A,
  VcsStatus.Ignored to 0xFF9A9A6E,
  VcsStatus.Conflicted to 0xFFE05555,
)

/** The icon shown next to a file with [status]; null for an unchanged file. */
fun statusIcon(status: VcsStatus): ThemeKey<String>? = when (status) {
  VcsStatus.Unchanged -> null
  else -> ThemeKey("icons.vcs.status.${status.name.lowercase()}")
}

/** Gives the VCS status of a file, null when the provider does not know it. */
fun interface VcsStatusProvider {
  fun status(address: FileAddress): VcsStatus?
}

/** A registered [VcsStatusProvider]; the host asks every such entity. */
data class VcsStatusProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<VcsStatusProviderEntity>(VcsStatusProviderEntity::class, ::VcsStatusProviderEntity) {
    val providerAttr = requiredTransient<VcsStatusProvider>("provider")
  }

  val provider: VcsStatusProvider by providerAttr
}

/** The plugin scope of the plugin whose view is being rendered; the host provides it around plugin views. */
val LocalPluginScope: Local<PluginScope> = localOf { fleet.kernel.plugins.lastLoadedPluginScope ?: error("LocalPluginScope is not provided") }

@get:JvmName("getLocalPluginScopeLowercase")
val localPluginScope: Local<PluginScope>
  get() = LocalPluginScope

/** True when the host runs in internal (developer) mode: the system property `host.internal` is "true". */
fun isInternalMode(): Boolean = System.getProperty("host.internal") == "true"

enum class FilesKeyboardNavigation {
  Select, Open;

  companion object {
    fun serializer(): KSerializer<FilesKeyboardNavigation> = FilesKeyboardNavigationSerializer
  }
}

private object FilesKeyboardNavigationSerializer : KSerializer<FilesKeyboardNavigation> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("fleet.frontend.FilesKeyboardNavigation", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: FilesKeyboardNavigation) = encoder.encodeString(value.name)

  override fun deserialize(decoder: Decoder): FilesKeyboardNavigation = FilesKeyboardNavigation.valueOf(decoder.decodeString())
}

object FleetFrontendSettingsKeys {
  val filesKeyboardNavigation: SettingsKey<FilesKeyboardNavigation> =
    SettingsKey("files.keyboardNavigation", FilesKeyboardNavigation.Select, FilesKeyboardNavigation.serializer(), false)
}

// ---- renderer registries ----

/**
 * A registered dialog: [factory] creates the dialog's entity in a transaction (null: no dialog), and
 * [renderer] draws a shown dialog; its last argument closes the dialog.
 */
class DialogRendererRegistration<E : Entity>(
  val key: DialogKey<E>,
  val factory: com.jetbrains.rhizomedb.ChangeScope.() -> E?,
  val renderer: NoriaContext.(DialogEntity<E>, () -> Unit) -> Unit,
)

/** Draws a gutter widget of one class: the widget, the editor and the line it is on. */
class GutterWidgetRendererRegistration<K : GutterWidget>(
  val kClass: KClass<K>,
  val renderer: NoriaContext.(K, EditorEntity, Long) -> Unit,
)

/** Draws an interline of one class with the editor's data. */
class InterlineRendererRegistration<K : Interline>(
  val kClass: KClass<K>,
  val renderer: NoriaContext.(K, BoundedOpenMap<EditorData, Any>) -> Unit,
)

/** Every registered dialog renderer, by dialog key. */
val dialogRenderers: MutableMap<DialogKey<*>, DialogRendererRegistration<*>> = ConcurrentHashMap()

/** Every registered gutter widget renderer, by widget class. */
val gutterWidgetRenderers: MutableMap<KClass<*>, GutterWidgetRendererRegistration<*>> = ConcurrentHashMap()

/** Every registered interline renderer, by interline class. */
val interlineRenderers: MutableMap<KClass<*>, InterlineRendererRegistration<*>> = ConcurrentHashMap()

@Suppress("UnusedReceiverParameter")
fun <E : Entity> ContributionScope.dialogRenderer(
  key: DialogKey<E>,
  factory: com.jetbrains.rhizomedb.ChangeScope.() -> E?,
  renderer: NoriaContext.(DialogEntity<E>, () -> Unit) -> Unit,
) {
  dialogRenderers[key] = DialogRendererRegistration(key, factory, renderer)
}

@Suppress("UnusedReceiverParameter")
fun <K : GutterWidget> ContributionScope.gutterWidgetRenderer(kClass: KClass<K>, renderer: NoriaContext.(K, EditorEntity, Long) -> Unit) {
  gutterWidgetRenderers[kClass] = GutterWidgetRendererRegistration(kClass, renderer)
}

@Suppress("UnusedReceiverParameter")
fun <K : Interline> ContributionScope.interlineRenderer(kClass: KClass<K>, renderer: NoriaContext.(K, BoundedOpenMap<EditorData, Any>) -> Unit) {
  interlineRenderers[kClass] = InterlineRendererRegistration(kClass, renderer)
}

/** A widget of the window header (recorded under "windowHeaderWidget"); [render] gets a cell the host keeps for it. */
class WindowHeaderWidget(val render: (NoriaContext, StateCell<Boolean>) -> Unit)

fun ContributionScope.windowHeaderWidget(render: (NoriaContext, StateCell<Boolean>) -> Unit) {
  register("windowHeaderWidget", WindowHeaderWidget(render))
}

/** The host's clipboard; headless it keeps what was copied last (the start shows it). */
val clipboard: java.awt.datatransfer.Clipboard = java.awt.datatransfer.Clipboard("host")
