/*
 * Column content that stacks the local commit list view and, below it, the remote one, but only
 * when a remote model exists. Each view is sized by its entity's commit count.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope

internal class SyncViewColumnContent(
  private val localModel: CommitsModel,
  private val localCommits: GitCommitListEntity,
  private val remoteModel: CommitsModel?,
  private val remoteCommits: GitCommitListEntity,
) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    // hasRemote tells the local view whether a remote list follows it. The remote view always
    // passes true.
    column.SyncListView(model = localModel, size = localCommits.size, options = localSyncListOptions, hasRemote = remoteModel != null)
    if (remoteModel != null) {
      column.SyncListView(model = remoteModel, size = remoteCommits.size, options = remoteSyncListOptions, hasRemote = true)
    }
  }
}
