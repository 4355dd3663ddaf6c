/*
 * Returns the GitStatusUpdater linked to the repository. If there is none, it creates one in the
 * given change that starts active and updating, with index mtime 0, a new channel and a file
 * status updater.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

fun repositoryStatusUpdaterLookup(change: ChangeScope, repository: RepositoryEntity): GitStatusUpdater {
  return entity(GitStatusUpdater.repositoryAttr, repository) ?: change.new(GitStatusUpdater) {
    it[GitStatusUpdater.repositoryAttr] = repository
    it[GitStatusUpdater.activeAttr] = true
    it[GitStatusUpdater.minIndexMTimeAttr] = 0L
    it[GitStatusUpdater.updatingStatusAttr] = true
    it[GitStatusUpdater.messagesAttr] = Channel()
    it[GitStatusUpdater.fileStatusUpdaterAttr] = FileStatusUpdater(repository)
    it[GitStatusUpdater.indexMTimeFlowAttr] = MutableStateFlow(0L)
  }
}
