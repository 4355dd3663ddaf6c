/*
 * Keeps only the updater, host service and project root triples whose status updater is currently
 * active; the host and root do not affect the result.
 */
package fleet.git.frontend

import fleet.api.ProjectRootId
import fleet.common.topology.Service
import fleet.git.protocol.GitHostApi

internal object WatchRepositoriesStatusActiveFilter : (Triple<GitStatusUpdater, Service<GitHostApi>, ProjectRootId>) -> Boolean {

  override fun invoke(triple: Triple<GitStatusUpdater, Service<GitHostApi>, ProjectRootId>): Boolean {
    return triple.first.active
  }

}
