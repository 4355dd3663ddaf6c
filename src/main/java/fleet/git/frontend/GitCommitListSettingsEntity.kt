package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Version

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

/**
 * How commit lists show the files of a commit; durable, made by createCommitListSettings.
 */
@Version("1")
data class GitCommitListSettingsEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<GitCommitListSettingsEntity>(GitCommitListSettingsEntity::class, 1, ::GitCommitListSettingsEntity, arrayOf(Durable)) {
    val groupBySettingsAttr = requiredValue("groupBySettings", GroupBySettings.serializer())
  }

  val groupBySettings: GroupBySettings by groupBySettingsAttr
}
