/*
 * Builds changes-tree directories whose busy, enabled and checkbox state are rolled up from their
 * stageable children. It returns an anonymous StageableDirectory that carries all files beneath it
 * and the two callbacks given to the builder.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.frontend.ChangedDirectoryItem
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangesTreeBuilder
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.ui.components.tree.TreeItem

internal class StageableChangesTreeBuilder(private val makeModifier: ((TreeItem<out ChangedItem>, Boolean, PluginScope) -> Modifier)?, private val renderControls: ((NoriaContext, ItemCellColors, hovered: ChangedItem, rowSelected: Boolean) -> Unit)?) : ChangesTreeBuilder(stageableFilesTreeXOffset) {
  override fun makeDirectoryItem(
    address: FileAddress,
    worktree: FileAddress,
    path: String,
    size: Int,
    children: List<ChangedItem>,
  ): ChangedDirectoryItem {
    // A directory is busy if any stageable child is busy, and enabled only if every child is; with
    // no stageable children, enabled is true.
    val busy = children.filterIsInstance<StageableItem>().any { it.busy }
    val enabled = children.filterIsInstance<StageableItem>().all { it.enabled }
    val staged = children.filterIsInstance<StageableItem>().count { it.staged == CheckboxState.Checked}

    val partialStaged = children.filterIsInstance<StageableItem>().count { it.staged == CheckboxState.Partial}

    val stateForFolder = when {
      // For example, 3 of 3 checked gives Checked, 0 checked with 1 partial gives Partial, and 0
      // with 0 gives Unchecked. With no stageable children, 0 equals 0 and the result is Checked.
      staged == children.filterIsInstance<StageableItem>().size -> CheckboxState.Checked
      staged <= 0 && partialStaged <= 0 -> CheckboxState.Unchecked
      else -> CheckboxState.Partial
    }
    // Direct files plus each subdirectory's already collected files, so nested files are gathered
    // without walking the tree again.
    val subtreeFiles = children
      .flatMap { item ->
        when (item) {
          is StageableFile -> listOf(item)
          is StageableDirectory -> item.files
          else -> emptyList()
        }
      }
    return object : StageableDirectory(address, worktree, path, size, children, subtreeFiles, makeModifier, renderControls) {
      override val busy: Boolean = busy
      override val enabled: Boolean = enabled
      override val staged: CheckboxState = stateForFolder
    }
  }
}
