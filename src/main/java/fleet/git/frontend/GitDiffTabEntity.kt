package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.diff.frontend.DeltasViewStateEntity

/**
 * Entity identified only by its eid; the companion makes it a rhizomedb entity type.
 */
data class GitDiffTabEntity(override val eid: EID) : DeltasViewStateEntity {
  companion object : EntityType<GitDiffTabEntity>(GitDiffTabEntity::class, ::GitDiffTabEntity)
}
