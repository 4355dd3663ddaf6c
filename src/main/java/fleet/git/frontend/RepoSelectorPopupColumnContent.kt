/*
 * Lists the repositories sorted by worktree name for single selection in a popup column. Picking
 * one launches a coroutine in the plugin scope that runs onConfirm inside a change, with that
 * change's scope and the chosen repository.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.name
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.launch

import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.listModel
import noria.ui.components.list.listView

/**
 * The repositories to choose from, by worktree name; choosing one runs [onConfirm] in a change.
 */
internal class RepoSelectorPopupColumnContent(
  private val pluginScope: PluginScope,
  private val onConfirm: (ChangeScope, RepositoryEntity) -> Unit,
) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    // sortedBy is stable, so repositories with the same worktree name keep the order
    // repositories() gave them.
    val model = column.listModel(
      data = repositories().sortedBy { it.worktree.name },
      options = ListViewOptions(multiSelection = false, compactList = true),
      selection = { repository -> pluginScope.launch { change { onConfirm(this, repository) } } },
      text = { it.worktree.name },
    )
    column.listView(model, autoFocus = true)
  }
}
