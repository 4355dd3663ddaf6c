/*
 * Models a directory node in a tree of changed files, holding its built child items and a file
 * count. toTreeItem turns the node and its children into tree items recursively, and render draws
 * the directory name with an optional count hint.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.intellij.openapi.util.text.Strings
import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.diff.frontend.ChangedDirectoryItem
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.frontend.VcsStatus
import noria.ClosureContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

internal class GitCommitDirectory(
  override val fileAddress: FileAddress,
  override val workspaceRoot: FileAddress,
  val path: String,
  val size: Int,
  val children: List<ChangedItem>
) : ChangedDirectoryItem {
  /**
   * Key and name both come from path, so two directories with the same path share a key.
   */
  override val key: String = path
  override val name: String = path
  override val status: VcsStatus = VcsStatus.Unchanged

  /**
   * Nothing in this class assigns icon, so it stays null here.
   */
  override var icon: ThemeKey<String>? = null
  private set

  override fun toTreeItem(offset: (ClosureContext, depth: Int) -> Dp, showHint: Boolean): TreeItem<ChangedItem> {
    // Child trees are built once, up front; only child directories get hints, since showHint is
    // true just for ChangedDirectoryItem.
    val childTrees = children.map { it.toTreeItem(offset, it is ChangedDirectoryItem) }
    return TreeItem(
      path,
      value = this,
      type = "dir",
      isLeaf = false,
      dropTarget = true,
      offset = offset,
      children = { childTrees.toTreeItemChildren() },
      name = name,
      customContent = { treePath, treeItemOpts ->
        ChangedItem(treePath, treeItemOpts, this@GitCommitDirectory, ChangedItemDisplayOpts(displayStatus = false, hint = showHint, folderBasedMenu = true))
      },
    )
  }

  /**
   * The hint reads "1 file" when size is 1 and "3 files" when size is 3.
   */
  @Composable
  override fun RowScope.render(showHint: Boolean, colors: ItemCellColors, opts: TreeItemOpts) =
    renderNameAndHint(name, if (showHint) "$size ${if (size == 1) "file" else Strings.pluralize("file")}" else null, colors, opts)

}
