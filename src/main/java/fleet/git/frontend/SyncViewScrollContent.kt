/*
 * Wraps the column content in a Column and passes the local and remote models and commit lists
 * through unchanged. A new column content object is created on every invocation.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column

import noria.NoriaContext

internal class SyncViewScrollContent(
  private val localModel: CommitsModel,
  private val localCommits: GitCommitListEntity,
  private val remoteModel: CommitsModel?,
  private val remoteCommits: GitCommitListEntity,
) : (NoriaContext) -> Unit {
  override fun invoke(scope: NoriaContext) {
    scope.Column(ui = SyncViewColumnContent(localModel, localCommits, remoteModel, remoteCommits))
  }
}
