package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.BackendProgressId
import fleet.common.GlobalProgressProvider
import fleet.git.common.GitCancellationToken
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.coroutines.channels.Channel

/**
 * The command queue of one repository (see processCommandQueues in GitQueue.kt). [locks] holds the
 * ids of the submitted commands that have not finished; its running commands show as progresses.
 */
data class RepositoryCommandsExecutor(override val eid: EID) : GlobalProgressProvider {
  val repository: RepositoryEntity by repositoryAttr
  /**
   * Empty means no command is queued or running.
   */
  val locks: PersistentSet<UID> by locksAttr
  val cancellationTokens: PersistentMap<BackendProgressId, GitCancellationToken> by cancellationTokensAttr
  /**
   * Commands go into this channel and run in order from it.
   */
  val commandsQueue: Channel<GitCommand> by commandsQueueAttr

  /**
   * Registered as a GlobalProgressProvider, so the running commands show up as progresses.
   */
  companion object : EntityType<RepositoryCommandsExecutor>(RepositoryCommandsExecutor::class, ::RepositoryCommandsExecutor, GlobalProgressProvider) {
    /**
     * One executor per repository; deleting the repository deletes its executor.
     */
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val locksAttr = requiredTransient<PersistentSet<UID>>("locks")
    /**
     * Keyed by the same BackendProgressId that identifies a progress.
     */
    val cancellationTokensAttr = requiredTransient<PersistentMap<BackendProgressId, GitCancellationToken>>("cancellationTokens")
    val commandsQueueAttr = requiredTransient<Channel<GitCommand>>("commandsQueue")
  }
}
