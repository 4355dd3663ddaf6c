/*
 * Represents a collapsible section of a Git changes tree that can be staged or unstaged as a
 * group. It builds a tree node whose children are the supplied list, and renders its row through
 * the shared StageableItem renderer with an optional modifier and controls. Staging the section
 * toggles the status of each change that is a StageableFile, and other changes are skipped.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.frontend.VcsStatus
import fleet.frontend.LocalPluginScope
import fleet.kernel.plugins.PluginScope

import noria.ClosureContext
import noria.NoriaContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

internal data class StageableFilesSection(
  override val name: String,
  override val icon: ThemeKey<String>?,
  override val busy: Boolean,
  override val enabled: Boolean,
  override val staged: CheckboxState,
  val children: List<TreeItem<ChangedItem>>,
  val changes: List<ChangedItem>,
  val alwaysVisible: Boolean,
  private val makeModifier: ((TreeItem<out ChangedItem>, Boolean, PluginScope) -> Modifier)?,
  private val renderControls: (@Composable (NoriaContext, ItemCellColors, ChangedItem, Boolean) -> Unit)?,
) : ChangedItem, StageableItem {

  override val key: String = name

  /**
   * A section is not a file, so it reports no file address and no workspace root.
   */
  override val fileAddress: FileAddress? get() = null

  override val workspaceRoot: FileAddress? get() = null

  override val status: VcsStatus = VcsStatus.Unchanged

  /**
   * Only changes that are StageableFile contribute here, and the list is computed once at
   * construction, so different changes need a new instance.
   */
  private val stageableChildren: List<FileStatusEntity> = changes.mapNotNull { (it as? StageableFile)?.vcsStatus }


  override suspend fun setStaged(staged: Boolean) {
    stageableChildren.toggleStatus(staged)
  }

  override fun toTreeItem(offset: (ClosureContext, Int) -> Dp, showHint: Boolean): TreeItem<ChangedItem> {
    // lateinit lets the renderer closure refer to the node it belongs to, because makeModifier
    // needs the finished TreeItem.
    lateinit var treeItem: TreeItem<ChangedItem>
    // When alwaysVisible is false and there are no changes, the node reports no children, so it
    // shows no expander.
    treeItem = TreeItem(
      key = key,
      data = this,
      id = key,
      canHaveChildren = true,
      startCollapsed = true,
      hasChildren = alwaysVisible || changes.isNotEmpty(),
      getChildren = { this@StageableFilesSection.children },
      offset = offset,
      contextMenu = closure(this@StageableFilesSection) {},
      label = "",
      renderer = closure(showHint, this@StageableFilesSection) { treePath, treeOpts ->
        val itemOpts = ChangedItemDisplayOpts(displaySectionBadge = true, displayStatusHint = showHint, bottomPadding = false)
        StageableItem(
          treePath,
          treeOpts,
          this@StageableFilesSection,
          itemOpts,
          makeModifier?.invoke(treeItem, treeOpts.isCursor, LocalPluginScope.current),
          renderControls,
        )
      }
    )
    return treeItem
  }

  @Composable
  override fun RowScope.render(
    showHint: Boolean,
    colors: ItemCellColors,
    opts: TreeItemOpts,
  ) {
    // The hint is the number of changes, so three changes show "3", and it is omitted when
    // showHint is false.
    renderBusyText(
      busy = busy,
      colors,
    ) { colors ->
      renderNameAndHint(
        name = name,
        hint = if (showHint) changes.size.toString() else null,
        colors = colors,
        opts = opts
      )
    }
  }

}
