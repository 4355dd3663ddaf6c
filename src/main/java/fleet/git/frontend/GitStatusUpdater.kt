/*
 * Keeps a database entity that ties one repository to the state of its Git status updates. It
 * stores Boolean flags for active and updating status and a minimum index modification time, plus
 * transient runtime objects: a message channel, a file status updater and a state flow of index
 * times. Callers hand messages to the channel through send. Pause and activate change the flags
 * only inside a ChangeScope.
 */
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.serializer

data class GitStatusUpdater(override val eid: Int) : RetractableEntity, Entity {
  companion object : EntityType<GitStatusUpdater>(GitStatusUpdater::class, ::GitStatusUpdater) {
    val logger: KLogger = KLoggers.logger(GitStatusUpdater::class)

    /**
     * Because the reference is flagged UNIQUE, the repository value must be unique across updater
     * entities.
     */
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE)

    val updatingStatusAttr = requiredValue("updatingStatus", Boolean.serializer())
    val activeAttr = requiredValue("active", Boolean.serializer())

    /**
     * Written by activate in the same step that sets active to true.
     */
    val minIndexMTimeAttr = requiredValue("minIndexMTime", Long.serializer())

    /**
     * Transient attributes take no serializer, unlike the Boolean and Long values above, and hold
     * live runtime objects.
     */
    val messagesAttr = requiredTransient<Channel<StatusApiMessage>>("messages")
    val fileStatusUpdaterAttr = requiredTransient<FileStatusUpdater>("fileStatusUpdater")

    /**
     * The modification time of the index after the last git command of the repository, so the status is
     * read again at once.
     */
    val indexMTimeFlowAttr = requiredTransient<MutableStateFlow<Long>>("indexMTimeFlow")
  }

  val repository: RepositoryEntity by repositoryAttr
  val active: Boolean by activeAttr
  val minIndexMTime: Long by minIndexMTimeAttr
  val updatingStatus: Boolean by updatingStatusAttr
  val messages: Channel<StatusApiMessage> by messagesAttr
  val fileStatusUpdater: FileStatusUpdater by fileStatusUpdaterAttr
  val indexMTimeFlow: MutableStateFlow<Long> by indexMTimeFlowAttr


  /**
   * This call suspends while the channel cannot take the message, depending on the channel's
   * capacity.
   */
  suspend fun send(msg: StatusApiMessage) {
    messages.send(msg)
  }

  /**
   * Because the receiver is ChangeScope, this runs only inside a database change; it clears active
   * and leaves minIndexMTime unchanged.
   */
  fun ChangeScope.pause() {
    this@GitStatusUpdater[activeAttr] = false
  }

  fun ChangeScope.activate(minIndexMTime: Long) {
    this@GitStatusUpdater[activeAttr] = true
    this@GitStatusUpdater[minIndexMTimeAttr] = minIndexMTime
  }
}
