// Stand-in for the host's fleet.supervisor.api package: the host machine entity and the welcome screen's
// item extensions.
package fleet.supervisor.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.topology.Host

/** The machine the workspace runs on (here: this one). */
data class ShipHostEntity(override val eid: EID) : Entity {
  /** The server side of this host, which runs its services. */
  fun serversideMultiplexer(): Host = Host()

  companion object : EntityType<ShipHostEntity>(ShipHostEntity::class, ::ShipHostEntity)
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
