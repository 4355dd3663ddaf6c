/*
 * Represents a directory row in a change tree used for staging. setStaged passes the statuses of
 * all its files to toggleStatus. Rendering shows the name, with a file-count hint when requested,
 * wrapped in renderBusyText. toTreeItem builds a selectable node whose child trees are built once,
 * up front, and then reused by getChildren.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.diff.frontend.ChangedDirectoryItem
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.frontend.VcsStatus
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.PluginScope

import com.intellij.openapi.util.text.Strings

import noria.ClosureContext
import noria.NoriaContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

/**
 * size supplies the count shown in the hint and is kept separately from files. When makeModifier
 * is null, each row receives a null modifier.
 */
internal abstract class StageableDirectory(
  override val fileAddress: FileAddress,
  override val workspaceRoot: FileAddress,
  val path: String,
  open val size: Int,
  open val children: List<ChangedItem>,
  val files: List<StageableFile>,
  private val makeModifier: ((item: TreeItem<out ChangedItem>, selected: Boolean, pluginScope: PluginScope) -> Modifier)? = null,
  private val renderControls: @Composable (NoriaContext.(colors: ItemCellColors, item: ChangedItem, focused: Boolean) -> Unit)? = null,
) : ChangedDirectoryItem, StageableItem {
  /**
   * key and name are both the path, so two directories with the same path get the same tree key.
   */
  override val key = path
  override val name = path
  override val status = VcsStatus.Unchanged
  override val icon: ThemeKey<String>? = null

  /**
   * Staging uses the files list, not children, and passes all file statuses in one call along with
   * the requested staged value.
   */
  override suspend fun setStaged(staged: Boolean) {
    toggleStatus(files.map { it.vcsStatus }, staged = staged)
  }

  @Composable
  override fun RowScope.render(
    showHint: Boolean,
    colors: ItemCellColors,
    opts: TreeItemOpts,
  ) {
    renderBusyText(busy, colors) { busyColors ->
      this@render.renderNameAndHint(
        name = name,
        hint = if (showHint) {
          // A size of 1 gives "1 file"; any other value, zero included, uses the plural, as in "3
          // files".
          val fileWord = if (size == 1) "file" else Strings.pluralize("file")
          "$size $fileWord"
        }
        else null,
        colors = busyColors,
        opts = opts
      )
    }
  }

  override fun toTreeItem(
    offset: (ClosureContext, Int) -> Dp,
    showHint: Boolean,
  ): TreeItem<ChangedItem> {
    val dir = this@StageableDirectory
    // A child gets showHint only when it is itself a directory, so file rows never get a count
    // hint.
    val childTrees = dir.children.map { it.toTreeItem(offset, it is ChangedDirectoryItem) }
    // the row renderer passes its own tree item to makeModifier, so it is assigned after construction
    lateinit var treeItem: TreeItem<ChangedItem>
    treeItem = TreeItem(
      key = key,
      value = dir,
      testTag = "dir",
      isNode = true,
      isSelectable = true,
      indentLevel = offset,
      getChildren = { childTrees },
      name = name
    ) { treePath, treeItemOpts ->
      StageableItem(
        treePath,
        treeItemOpts,
        dir,
        ChangedItemDisplayOpts(showAsEntry = false, showName = showHint, staging = true),
        makeModifier?.invoke(treeItem, treeItemOpts.isCursor, localPluginScope.current),
        renderControls
      )
    }
    return treeItem
  }

}
