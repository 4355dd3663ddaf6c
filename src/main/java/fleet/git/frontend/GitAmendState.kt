package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getOptional

/**
 * The changes of the commit that an amend would replace (HEAD), per repository; loaded by
 * amendStateUpdate, which stores them in [changesAttr].
 */
data class GitAmendState(override val eid: EID) : Entity {
  val repository: RepositoryEntity by repositoryAttr

  /** Empty until loaded. */
  val changes: List<GitAmendDelta>
    get() = getOptional(changesAttr) ?: emptyList()

  /**
   * Loaded means the attribute is set, even to an empty list. changes alone cannot tell an empty
   * commit from one not yet loaded.
   */
  fun isLoaded(): Boolean = getOptional(changesAttr) != null

  companion object : EntityType<GitAmendState>(GitAmendState::class, ::GitAmendState) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val changesAttr = optionalTransient<List<GitAmendDelta>>("changes")
  }
}
