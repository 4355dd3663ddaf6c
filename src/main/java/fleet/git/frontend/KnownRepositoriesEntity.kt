package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

/**
 * The worktrees whose tabs have been opened once (see openRepositoryTabs); one such entity exists,
 * made by [startUiWorkers].
 */
data class KnownRepositoriesEntity(override val eid: EID) : Entity {
  val worktrees: Set<FileAddress> by worktreesAttr

  companion object : EntityType<KnownRepositoriesEntity>(KnownRepositoriesEntity::class, ::KnownRepositoriesEntity) {
    /**
     * Required, so the entity has to be created with a set, which may be empty.
     */
    val worktreesAttr = requiredTransient<Set<FileAddress>>("worktrees")
  }
}

/** Records the worktree of [repository] as known. */
class KnownRepositoryChange(
  private val knownRepositories: KnownRepositoriesEntity,
  private val repository: RepositoryEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // The set is read and written in the same change, and adding a worktree that is already there
    // leaves it unchanged.
    change[knownRepositories, KnownRepositoriesEntity.worktreesAttr] = knownRepositories.worktrees + repository.worktree
  }
}
