/*
 * Supplies GitDiffTabEntity as the single entity type this provider returns.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitDiffTabEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(GitDiffTabEntity)
}
