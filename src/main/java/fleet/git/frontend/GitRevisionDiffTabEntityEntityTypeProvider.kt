package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object GitRevisionDiffTabEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(GitRevisionDiffTabEntity, GitRevisionChanges)
}
