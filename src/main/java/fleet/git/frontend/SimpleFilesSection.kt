/*
 * Defines a named section node for a changes tree that has no file or workspace address and always
 * reports an Unchanged status. It becomes a depth-aware tree item whose children are the given
 * prebuilt list. It renders its name in semibold, with the number of changes as an optional hint.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.keys.TextStyleKeys
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.frontend.VcsStatus
import noria.ClosureContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

internal data class SimpleFilesSection(
    override val name: String,
    override val icon: ThemeKey<String>?,
    val children: List<TreeItem<ChangedItem>>,
    val changes: List<ChangedItem>,
    val alwaysVisible: Boolean,
) : ChangedItem {
  /**
   * The name serves as both the item key and the tree key, so sections are told apart only by
   * name.
   */
  override val key: String = name
  override val status: VcsStatus = VcsStatus.Unchanged

  override val fileAddress: FileAddress?
    get() = null
  override val workspaceRoot: FileAddress?
    get() = null

  override fun toTreeItem(
    offset: (ClosureContext, Int) -> Dp,
    showHint: Boolean,
  ): TreeItem<ChangedItem> {
    return TreeItem(
      key = key,
      item = this,
      treeKey = key,
      depthAware = true,
      includeDefaultPaddings = true,
      isVisible = alwaysVisible || changes.isNotEmpty(),
      offset = offset,
      children = { children },
      speedSearchText = "",
      renderContent = { treePath, treeOpts ->
        ChangedItem(
          treePath,
          treeOpts,
          this@SimpleFilesSection,
          ChangedItemDisplayOpts(
            renderIcon = true,
            showHint = showHint,
            ignoreHierarchy = false,
          )
        )
      },
    )
  }

  @Composable
  override fun RowScope.render(
    showHint: Boolean,
    colors: ItemCellColors,
    opts: TreeItemOpts,
  ) {
    renderNameAndHint(
      name,
      hint = if (showHint) changes.size.toString() else null,
      colors,
      opts,
      TextStyleKeys.defaultSemiBold,
    )
  }
}
