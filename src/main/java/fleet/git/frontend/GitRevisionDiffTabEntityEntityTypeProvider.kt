/*
 * Exposes both Git revision entity types, tab and changes, through one EntityTypeProvider list.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object GitRevisionDiffTabEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> =
    listOf(GitRevisionDiffTabEntity, GitRevisionChanges)
}
