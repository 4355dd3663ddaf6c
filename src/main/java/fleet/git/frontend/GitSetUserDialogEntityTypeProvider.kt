/*
 * Exposes the dialog entity type to rhizomedb by returning its companion object as the only
 * provided type.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitSetUserDialogEntityTypeProvider: EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<out Entity>> = listOf(GitSetUserDialogEntity)
}
