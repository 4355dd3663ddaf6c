package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Durable

/**
 * The one settings entity of the changes views (created by ensureChangesViewSettingsExist): grouping
 * of the changed files and the commit settings.
 */
data class ChangesViewSettingsEntity(override val eid: EID) : Durable {
  val groupBySettings: GroupBySettings by groupBySettingsAttr
  val commitSettings: CommitSettings? by commitSettingsAttr

  companion object : EntityType<ChangesViewSettingsEntity>(ChangesViewSettingsEntity::class, ::ChangesViewSettingsEntity, Durable) {
    /**
     * Grouping must be set when the entity is created; commit settings may be absent, which
     * readers treat as amend off.
     */
    val groupBySettingsAttr = requiredTransient<GroupBySettings>("groupBySettings")
    val commitSettingsAttr = optionalTransient<CommitSettings>("commitSettings")
  }
}
