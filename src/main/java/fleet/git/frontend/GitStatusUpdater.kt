package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import fleet.git.protocol.StatusApiMessage
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.builtins.serializer

data class GitStatusUpdater(override val eid: Int) : RetractableEntity, Entity {
  companion object : EntityType<GitStatusUpdater>(GitStatusUpdater::class, ::GitStatusUpdater) {
    val logger: KLogger = KLoggers.logger(GitStatusUpdater::class)

    /**
     * UNIQUE ref: at most one updater can point at a given repository.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE)

    val UpdatingStatusAttr = requiredValue("updatingStatus", Boolean.serializer())
    val ActiveAttr = requiredValue("active", Boolean.serializer())

    val MinIndexMTimeAttr = requiredValue("minIndexMTime", Long.serializer())

    /**
     * Transient, so the channel lives only in memory and is not serialized with the entity.
     */
    val MessagesAttr = requiredTransient<Channel<StatusApiMessage>>("messages")
  }

  val repository: RepositoryEntity by RepositoryAttr
  val active: Boolean by ActiveAttr
  val minIndexMTime: Long by MinIndexMTimeAttr
  val updatingStatus: Boolean by UpdatingStatusAttr
  val messages: Channel<StatusApiMessage> by MessagesAttr


  /**
   * Suspends while the channel cannot accept the message, so callers may wait on the consumer.
   */
  suspend fun send(msg: StatusApiMessage) {
    messages.send(msg)
  }

  fun ChangeScope.pause() {
    this@GitStatusUpdater[ActiveAttr] = false
  }

  /**
   * The mtime is stored in the same change as the active flag, so an active updater always carries
   * the threshold it was activated with.
   */
  fun ChangeScope.activate(minIndexMTime: Long) {
    this@GitStatusUpdater[ActiveAttr] = true
    this@GitStatusUpdater[MinIndexMTimeAttr] = minIndexMTime
  }
}
