/*
 * Builds the sync view's header row from three parts: a 20 dp fill element, a 16 dp gap, and a
 * repository selector for the worktree of the sync lists' repository. Each selector entry is
 * rendered by SyncViewRepoSelector, which receives the tab and the sync-lists entity along with
 * the selector and the repository.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.kernel.plugins.PluginScope

import noria.ui.withModifier

internal class SyncViewRowContent(
  private val pluginScope: PluginScope,
  private val syncLists: GitSyncListsEntity,
  private val tab: GitChangesTabEntity,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    // This value is shared so that the fill element and the repository selector get the same
    // height.
    val filterHeight = 20.dp
    row.withModifier(Modifier.height(filterHeight), ui = SyncViewFillModifier)
    row.Spacer(Modifier.width(16.dp))
    row.repoSelector(pluginScope, syncLists.repository.getWorktree(),
      filterHeight,
      { selector, repository ->
        SyncViewRepoSelector(
          tab = tab,
          entity = syncLists,
          selector = selector, repository = repository
        )
      })
  }
}
