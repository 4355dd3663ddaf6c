// Stand-in for the host's fleet.supervisor.api package: the host machine entity, the welcome screen's
// item extensions and the welcome screen itself.
package fleet.supervisor.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import com.jetbrains.rhizomedb.Db
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import noria.View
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
 * plugins add.
 */
fun welcomeScreenView(): View {
  val shipHost = ShipHostEntity.all().firstOrNull() ?: Db.transact { it.new(ShipHostEntity) {} }
  return View("Welcome") {
    for (extension in WelcomeScreenItemExtensionEntity.all()) {
      val item = extension.item as? WelcomeScreenItem ?: continue
      node("welcomeItem", item.title) {
        Column { with(item) { detail(Filesystem(Host().hostId), shipHost) } }
      }
    }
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
