// Stand-in for the host's fleet.supervisor.api package: the host machine entity, the welcome screen's
// item extensions, the welcome screen itself and the host's Clone, which brings up its git item.
package fleet.supervisor.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import com.jetbrains.rhizomedb.Db
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.frontend.DialogRendererRegistration
import fleet.frontend.dialogRenderers
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.frontend.ui.triggers.GitActionId
import noria.View
import noria.model.Action
import noria.node

/** The machine the workspace runs on (here: this one). */
data class ShipHostEntity(override val eid: EID) : Entity {
  /** The server side of this host, which runs its services. */
  fun serversideMultiplexer(): Host = Host()

  companion object : EntityType<ShipHostEntity>(ShipHostEntity::class, ::ShipHostEntity)
}

/** What a welcome screen item shows when it is chosen, given the host's file system and machine. */
interface WelcomeScreenItem {
  val title: String

  fun ColumnScope.detail(fs: Filesystem, shipHost: ShipHostEntity)
}

/**
 * The welcome screen the host shows while no folder is open: the detail column of every item the
 * plugins add (only of the items under [key], when given).
 */
fun welcomeScreenView(key: String? = null): View {
  val shipHost = ShipHostEntity.all().firstOrNull() ?: Db.transact { it.new(ShipHostEntity) {} }
  return View("Welcome") {
    for (extension in WelcomeScreenItemExtensionEntity.all()) {
      val item = extension.item.takeIf { key == null || extension.key == key } as? WelcomeScreenItem ?: continue
      node("welcomeItem", item.title) {
        Column { with(item) { detail(Filesystem(Host().hostId), shipHost) } }
      }
    }
  }
}

private val welcomeItemDialog = DialogKey<LayoutEntity>("welcome screen item")

/** The host's Clone where no view offers one: brings up the welcome screen's git item in a dialog of the last focused window. */
val cloneAction: Action = Action(GitActionId.GitClone.id, "Clone") {
  callback {
    val form = welcomeScreenView(CommonWelcomeScreenItemKeys.git)
    dialogRenderers[welcomeItemDialog] = DialogRendererRegistration(welcomeItemDialog, { null }) { _, _ -> form.content(this) }
    val layout = lastFocusedWindow().layout()
    Db.transact { it.showDialog(layout, welcomeItemDialog, layout) }
  }
}

/** An item a plugin adds to the welcome screen, under [key]. */
data class WelcomeScreenItemExtensionEntity(override val eid: EID) : Entity {
  val key: String by keyAttr
  val item: Any by itemAttr

  companion object : EntityType<WelcomeScreenItemExtensionEntity>(WelcomeScreenItemExtensionEntity::class, ::WelcomeScreenItemExtensionEntity) {
    val keyAttr = requiredTransient<String>("key")
    val itemAttr = requiredTransient<Any>("item")
  }
}
