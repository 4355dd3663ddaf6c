/*
 * Outermost layer of the sync list view. It places the scroll content inside a vertical scroll
 * container, so the stacked local and remote commit lists scroll together when they are taller
 * than the available space.
 */
package fleet.git.frontend

import noria.NoriaContext
import noria.ui.components.scroll
import noria.ui.core.ScrollDirection

internal class SyncViewScrollHost(
  private val localModel: CommitsModel,
  private val localCommits: GitCommitListEntity,
  private val remoteModel: CommitsModel?,
  private val remoteCommits: GitCommitListEntity,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.scroll(ScrollDirection.VERTICAL, ui = SyncViewScrollContent(localModel, localCommits, remoteModel, remoteCommits))
  }
}
