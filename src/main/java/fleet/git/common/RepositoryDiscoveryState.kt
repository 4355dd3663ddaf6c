package fleet.git.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import java.nio.file.Path

/**
 * How the search for git repositories went, per workspace root: a root is [RepositoryDiscoveryStatus.InProgress]
 * while it is searched, [RepositoryDiscoveryStatus.Failed] when git could not be run there, and absent once its
 * repositories are known. One such entity exists (see [single]).
 */
data class RepositoryDiscoveryState(override val eid: EID) : Entity {
  /**
   * Keyed by workspace root. A root missing from the map has its repositories known.
   */
  val repositoryStatus: Map<Path, RepositoryDiscoveryStatus> by repositoryStatusAttr

  companion object : EntityType<RepositoryDiscoveryState>(RepositoryDiscoveryState::class, ::RepositoryDiscoveryState) {
    /**
     * Required, so the single entity always holds a map, possibly an empty one.
     */
    val repositoryStatusAttr = requiredTransient<Map<Path, RepositoryDiscoveryStatus>>("repositoryStatus")
  }
}

/**
 * A root is in one of two states while it is absent from the known ones: being searched, or failed
 * with a reason.
 */
sealed class RepositoryDiscoveryStatus {
  data object InProgress : RepositoryDiscoveryStatus()

  /** [error] says why; its text is shown in place of a branch name. */
  data class Failed(val error: Error) : RepositoryDiscoveryStatus() {
    /**
     * Holds the text shown where a branch name would be.
     */
    data class Error(val text: String)
  }
}
