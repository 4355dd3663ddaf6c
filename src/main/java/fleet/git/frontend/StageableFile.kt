/*
 * Presents one git file status entity as a stageable row in the changes tree. toTreeItem builds
 * the tree node, and its row closure draws a StageableItem with the optional modifier and
 * controls. render shows the file name with a busy state and a marker for unsaved edits. setStaged
 * sends the stage change back through toggleStatus. The properties read straight from the status
 * entity and its repository, so they reflect its current values.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.name
import fleet.common.document.DocumentFileEntity
import fleet.common.document.isDirty
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.frontend.ChangedFileItem
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.frontend.LocalPluginScope
import fleet.frontend.VcsStatus
import fleet.frontend.fsd.fileIcon
import fleet.kernel.plugins.PluginScope

import noria.ClosureContext
import noria.NoriaContext
import noria.model.ThemeKey
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts

/**
 * makeModifier and renderControls may be null; a null makeModifier leaves the row without a
 * modifier, and renderControls is handed on unchanged.
 */
internal data class StageableFile(
  val vcsStatus: FileStatusEntity,
  private val makeModifier: (@Composable (TreeItem<out ChangedItem>, Boolean, PluginScope) -> Modifier?)?,
  private val renderControls: (@Composable NoriaContext.(ItemCellColors, ChangedItem, Boolean) -> Unit)?
) : ChangedFileItem, StageableItem {
  override val delta = GitChangesDelta(vcsStatus)
  /**
   * Keyed by entity id, so items built from the same status entity share a tree key.
   */
  override val key: Any = vcsStatus.eid
  override fun toTreeItem(offset: (ClosureContext, Int) -> Dp, showHint: Boolean): TreeItem<ChangedItem> {
    // the row closure hands the item it belongs to over to makeModifier
    lateinit var treeItem: TreeItem<ChangedItem>
    // Reading an unset lateinit throws, so the closure must not run before this assignment
    // completes.
    treeItem = TreeItem(key, this, "item", false, indentOffset = offset, name = name, closure = closure(this, showHint) { treePath, treeItemOpts ->
      StageableItem(treePath, treeItemOpts, this@StageableFile, ChangedItemDisplayOpts(false, showHint, false), makeModifier?.invoke(treeItem, treeItemOpts.isCursor, LocalPluginScope.current), renderControls)
    })
    return treeItem
  }
  override suspend fun setStaged(staged: Boolean) {
    // A single file goes through the list-based toggleStatus as a one-element batch.
    toggleStatus(listOf(vcsStatus), staged)
  }
  @Composable
  override fun RowScope.render(showHint: Boolean, colors: ItemCellColors, opts: TreeItemOpts) {
    // No open document for the address means the file counts as clean and gets no suffix.
    val documentFile = entity(DocumentFileEntity.fileAddressAttr, vcsStatus.address)
    val isDirty = if (documentFile != null) documentFile.isDirty else false
    // With unsaved edits, a file named "a.kt" shows as "a.kt" followed by a space and a bullet.
    val dirtySuffix = if (isDirty) " \u2022" else ""
    renderBusyText(busy, colors) { busyColors ->
      this@render.renderNameAndMoved(delta, workspaceRoot, busyColors, opts, showHint, dirtySuffix)
    }
  }
  override val name: String get() = vcsStatus.address.name
  override val icon: ThemeKey<String> get() = fileIcon(vcsStatus.address)
  override val status: VcsStatus get() = vcsStatus.toSimpleStatus().toVcsStatus()
  override val fileAddress: FileAddress get() = vcsStatus.address
  override val workspaceRoot: FileAddress get() = vcsStatus.repo.worktree
  val oldFileAddress: FileAddress? get() = vcsStatus.oldAddress
  override val busy get() = vcsStatus.busy
  /**
   * Rows are disabled while the repository is locked.
   */
  override val enabled get() = !vcsStatus.repo.locked
  override val staged: CheckboxState get() = vcsStatus.toCheckboxState()
}
