/*
 * Supplies GitBranchSetRemoteDialogEntity as the single entity type this provider returns from
 * getEntityTypes.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitBranchSetRemoteEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(GitBranchSetRemoteDialogEntity)
  }
}
