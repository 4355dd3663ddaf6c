/*
 * Persistent database entity for the git log view's settings, holding a required reference to a
 * commit-list settings entity through a delegated property.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Version
import fleet.kernel.DurableEntityType

@Version("1")
data class GitLogViewSettingsEntity(override val eid: Int) : Entity {
  companion object : DurableEntityType<GitLogViewSettingsEntity>(GitLogViewSettingsEntity::class, 1, ::GitLogViewSettingsEntity, emptyArray()) {
    val CommitListSettingsAttr = requiredRef<GitCommitListSettingsEntity>("commitListSettings")
  }

  var commitListSettings: GitCommitListSettingsEntity by CommitListSettingsAttr
}
