/*
 * Streams status messages for one project root from the host to the given updater.
 */
package fleet.git.frontend

import fleet.api.ProjectRootId
import fleet.common.topology.Service
import fleet.git.protocol.GitHostApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchRepositoriesStatusBlock(hostApi: Service<GitHostApi>, projectId: ProjectRootId, actor: GitStatusUpdater) {
  // Suspends until the query flow completes, passing on each message in the order it arrives.
  hostApi.api.queryStatus(projectId, actor.minIndexMTime).collect { msg -> actor.send(msg) }
}
