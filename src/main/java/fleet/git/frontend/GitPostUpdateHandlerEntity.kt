/*
 * Keeps each post-update handler as a database entity whose required transient attribute holds a
 * function producing notification buttons for a repository and diff ref.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

import fleet.frontend.notifications.NotificationButton
import fleet.git.protocol.GitRef

data class GitPostUpdateHandlerEntity(override val eid: Int) : Entity {
  val provider by ProviderAttr

  fun getActions(repository: RepositoryEntity, ref: GitRef.Diff): List<NotificationButton> {
    return provider(repository, ref)
  }

  companion object : EntityType<GitPostUpdateHandlerEntity>(GitPostUpdateHandlerEntity::class, ::GitPostUpdateHandlerEntity) {
    val ProviderAttr = requiredTransient<(RepositoryEntity, GitRef.Diff) -> List<NotificationButton>>("provider")

    fun getActions(repository: RepositoryEntity, ref: GitRef.Diff): List<NotificationButton> {
      // Flattens the buttons from every handler entity into one list, which is empty when no
      // handlers exist.
      return all().flatMap {
        it.getActions(repository, ref)
      }
    }
  }
}
