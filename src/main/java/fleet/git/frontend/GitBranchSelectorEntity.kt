package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.frontend.layout.WindowEntity
import kotlinx.serialization.builtins.serializer

/**
 * Whether the branches popup of the window header is shown, one entity per window; it goes away
 * with its window.
 */
data class GitBranchSelectorEntity(override val eid: Int) : Entity {
  val window: WindowEntity by WindowAttr

  val shown: Boolean by ShownAttr

  companion object : EntityType<GitBranchSelectorEntity>(GitBranchSelectorEntity::class, ::GitBranchSelectorEntity) {
    /**
     * UNIQUE allows at most one selector per window, and CASCADE_DELETE_BY deletes it together
     * with its window.
     */
    val WindowAttr = requiredRef<WindowEntity>("window", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    val ShownAttr = requiredValue("shown", Boolean.serializer())

    /**
     * Null when the window has no selector entity.
     */
    fun byWindow(window: WindowEntity): GitBranchSelectorEntity? = entity(WindowAttr, window)
  }
}
