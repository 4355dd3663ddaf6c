/*
 * Builds the Git commit panel's file tree. stageableFilesView turns the changed, conflicted and
 * amended file maps into three sections through createSections, wraps them in a ChangesTreeModel,
 * and shows them with a toggle action. Each section's children come from a per-worktree tree
 * builder, and stageable sections fold their children's busy, enabled and staged flags into one
 * header state. Rows are drawn by StageableItem, which adds controls chosen by the section:
 * staging buttons for changed files, or "Mark as Resolved" for conflicts. The tree's focus data
 * publishes the file statuses under the current selection.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity

import fleet.api.FileAddress
import fleet.compose.foundation.focusData
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.components.tinyGhostButtonStyle
import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.getTheme
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangedItemDisplayOpts
import fleet.diff.frontend.ChangesTreeModel
import fleet.diff.frontend.ChangesTreeTestDataKeys
import fleet.diff.frontend.changesTreeView
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope

import noria.ClosureContext
import noria.NoriaContext
import noria.ReadScope
import noria.model.CommonTrigger
import noria.model.ThemeKey
import noria.model.buildAction
import noria.model.components.TreePath
import noria.ui.withModifier
import noria.ui.components.list.ListDataKeys
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.defaultTreeItemEndPadding
import noria.ui.components.tree.noXOffset
import noria.ui.components.tree.onTreeSelectionChange

/**
 * Indent for amended-tree rows: a base of 16dp plus 12dp per level, with the root counted as one
 * level. Depth 0 gives 28dp and depth 2 gives 52dp.
 */
internal val stageableFilesTreeXOffset = { _: ClosureContext, depth: Int ->
    16.dp + 12.dp * (1 + depth)
}

@Composable
fun ColumnScope.stageableFilesView(
  pluginScope: PluginScope,
  parent: Entity,
  navigationSource: LayoutEntity?,
  changedItems: Map<FileAddress, List<FileStatusEntity>>,
  conflictItems: Map<FileAddress, List<FileStatusEntity>>,
  amendedItems: Map<FileAddress, List<GitCommitFile>>,
  groupBySettings: GroupBySettings,
) {
  // Sections are rebuilt from the input maps on every recomposition, in the order conflicts,
  // changed, amended.
  val sections = createSections(changedItems, conflictItems, amendedItems, groupBySettings)
  // Opening files runs commitFilesSaga inside the plugin scope's saga, forwarding the window, the
  // items, the preview flag and navigationSource.
  val commitFilesModel: ChangesTreeModel = commitFilesModel(parent, sections) { window, items, isPreview ->
    pluginScope.saga {
      commitFilesSaga(items, window, isPreview, navigationSource)
    }
  }

  // Toggle bound to the Select trigger; it acts on the list's selected items through
  // toggleSelectedFilesCallback.
  val toggleAction = buildAction(id = GitActionId.GitToggleStagedState.id, displayName = "Toggle Change") {
    val selectedItems = required(ListDataKeys.selectedItems)
    shortcut(CommonTrigger.Select)
    callback(toggleSelectedFilesCallback(selectedItems, pluginScope))
  }

  // weight(1f) lets the tree take the column height left over by its siblings.
  changesTreeView(
    model = commitFilesModel,
    actions = listOf(toggleAction),
    modifier = Modifier.weight(1f).focusGroup().fillMaxWidth().focusData {
      // Recomputed from the tree selection, so a selected directory or section contributes the
      // statuses of every file beneath it.
      put(GitDataKeys.fileStatuses, fileStatusEntities(onTreeSelectionChange(commitFilesModel.tree)))
    },
    dataKeys = ChangesTreeTestDataKeys(
      treeModel = GitChangesTestKeys.treeModel,
      treeFocus = GitChangesTestKeys.treeFocus,
    ),
  )
}

// Collects the statuses of all files in the given items, descending into directory nodes.
@Composable
internal fun ReadScope.fileStatusEntities(treeItems: List<TreeItem<*>>): List<FileStatusEntity> =
  treeItems
    .flatMap { treeItem: TreeItem<*> ->
      when (val file = treeItem.item as? StageableFile) {
        // Directory and section nodes hold no StageableFile, so recursion collects their
        // descendants. distinct() then drops duplicates, for example when a file and its parent
        // directory are both selected.
        null -> fileStatusEntities(treeItem.children(this))
        else -> listOf(file.vcsStatus)
      }
    }
    .distinct()

/**
 * Renders one changed row through ChangedItem and adds a control area. That area's focus data
 * carries this row's stageable file statuses, so its buttons act on that row's files.
 */
@Composable
internal fun NoriaContext.StageableItem(
  treePath: TreePath,
  treeOpts: TreeItemOpts,
  item: ChangedItem,
  itemOpts: ChangedItemDisplayOpts,
  contextMenuModifier: Modifier?,
  controlContent: (@Composable NoriaContext.(colors: ItemCellColors, item: ChangedItem, detailed: Boolean) -> Unit)?,
) {
  // With no context menu modifier, a plain Modifier is used.
  ChangedItem(
    treePath,
    treeOpts,
    item,
    itemOpts,
    contextMenuModifier ?: Modifier,
    { preferredHeight, colors ->
      // Sections without changes get no controls
      if (item !is StageableFilesSection || item.changes.isNotEmpty()) {
        // The control area is pinned to the row's preferred height so the buttons line up with the
        // row.
        withModifier(
          Modifier.height(preferredHeight).focusData {
            stageableFileStatuses(item, treeOpts)
          }
        ) {
          // treeOpts.selected is passed as detailed, so file-level buttons appear only on selected
          // rows.
          controlContent?.invoke(this, colors, item, treeOpts.selected)
        }
      }
    }
  )
}

/**
 * Attaches the changed-item context menu for this tree item; isCursor is handed to menu unchanged.
 */
internal fun makeChangedModifier(contextChangedTreeItem: TreeItem<ChangedItem>, isCursor: Boolean, pluginScope: PluginScope): Modifier =
  Modifier.menu(isCursor) { changedItemMenu(contextChangedTreeItem, pluginScope) }

@Composable
internal fun NoriaContext.renderChangedControls(colors: ItemCellColors, item: ChangedItem, detailed: Boolean) {
  val pluginScope = LocalPluginScope.current
  // Compositing the cell fill over the island background gives an opaque colour, so the controls
  // hide the row text beneath them.
  val backgroundColor = colors.fill.compositeOver(getTheme().get(ThemeKeys.islandBackground))
  Row(
    modifier = Modifier.fillMaxHeight(),
    reversed = true
  ) {
    val gradientWidth = 8.dp
    // An 8dp gradient from transparent to the control background fades the row content into the
    // control strip.
    Box(Modifier.background(Brush.horizontalGradient(listOf(Color.Transparent, backgroundColor))).width(gradientWidth))
    val buttonStyle = tinyGhostButtonStyle()
    Row(
      modifier = Modifier
        .background(backgroundColor)
        .padding(start = 2.dp, end = defaultTreeItemEndPadding()),
      alignment = Alignment.CenterVertically,
      arrangement = Arrangement.spacedBy(2.dp, Alignment.End),
    ) {
      // Section headers always get header controls; file rows get controls only when detailed; any
      // other item gets none.
      when {
        item is StageableFilesSection -> changedHeaderControls(item, buttonStyle, pluginScope)
        detailed -> changedControls(item, buttonStyle, pluginScope)
      }
    }
  }
}

/** The control of a selected conflicted file: "Mark as Resolved" stages the file as it is now. */
@Composable
internal fun NoriaContext.renderConflictControls(colors: ItemCellColors, item: ChangedItem, detailed: Boolean) {
  // Only a selected stageable file gets the button, and it is disabled whenever the item is not
  // enabled.
  if (detailed && item is StageableFile) {
    Button("Mark as Resolved", style = tinyGhostButtonStyle(), enabled = item.enabled, onClick = MarkResolvedHandler(LocalPluginScope.current, item.vcsStatus))
  }
}

/**
 * When busy, the content is wrapped in Delayed, whose loading branch draws it with a copy of the
 * colours built from secondaryText. When not busy, the content is drawn directly.
 */
@Composable
fun NoriaContext.renderBusyText(
  busy: Boolean,
  colors: ItemCellColors,
  builder: NoriaContext.(colors: ItemCellColors) -> Unit,
) = if (busy) Delayed(
  builder = {
    builder(colors)
  },
  loading = {
    builder(colors.copy(colors.secondaryText))
  },
) else builder(colors)

private fun createSections(
  changedItems: Map<FileAddress, List<FileStatusEntity>>,
  conflictItems: Map<FileAddress, List<FileStatusEntity>>,
  amendedItems: Map<FileAddress, List<GitCommitFile>>,
  groupBySettings: GroupBySettings,
): List<TreeItem<Any>> {
  // Its controls are passed as null whenever any conflict exists, so changed files show no staging
  // buttons until every conflict is gone. The section stays visible even when empty.
  val changed = createSection(
    title = "Changed files",
    icon = null,
    alwaysVisible = true,
    worktreeItems = changedItems,
    settings = groupBySettings,
    makeModifier = ::makeChangedModifier,
    renderControls = if (conflictItems.isEmpty()) NoriaContext::renderChangedControls else null,
  )
  // No makeModifier is passed, so conflict rows get no context menu.
  val conflicts = createSection(
    title = "Resolve conflicts",
    icon = IconKeys.Error,
    alwaysVisible = false,
    worktreeItems = conflictItems,
    settings = groupBySettings,
    renderControls = NoriaContext::renderConflictControls,
  )
  val amended = createAmendedSection(amendedItems, settings = groupBySettings)
  // Conflicts come first, so they sit at the top of the tree.
  return listOf(conflicts, changed, amended)
}

/**
 * Files changed relative to HEAD, built with GitCommitChangesTreeBuilder and the stageable indent.
 * The result is a SimpleFilesSection with no busy, enabled or staged state.
 */
private fun createAmendedSection(
  items: Map<FileAddress, List<ChangedItem>>,
  settings: GroupBySettings,
): TreeItem<Any> {
  val flattened: MutableList<ChangedItem> = mutableListOf()
  // flatMap builds one tree per worktree, while flattened collects every item across all worktrees
  // as a side effect.
  val allChanges: List<TreeItem<ChangedItem>> = items.flatMap { (worktree, items) ->
    flattened += items
    GitCommitChangesTreeBuilder(stageableFilesTreeXOffset).build(worktree, items, settings.byDirectory)
  }
  val section = SimpleFilesSection(
    name = "Changes from HEAD",
    icon = null,
    children = allChanges,
    changes = flattened,
    alwaysVisible = false,
  )
  // The section header itself uses noXOffset and gets no indent.
  return section.toTreeItem(noXOffset, true)
}

private fun createSection(
  title: String,
  icon: ThemeKey<String>?,
  alwaysVisible: Boolean,
  worktreeItems: Map<FileAddress, List<FileStatusEntity>>,
  settings: GroupBySettings,
  makeModifier: ((TreeItem<ChangedItem>, Boolean, pluginScope: PluginScope) -> Modifier)? = null,
  renderControls: (@Composable NoriaContext.(colors: ItemCellColors, item: ChangedItem, detailed: Boolean) -> Unit)? = null,
): TreeItem<Any> {
  val flattened: MutableList<StageableFile> = mutableListOf()
  val allChanges: List<TreeItem<ChangedItem>> = worktreeItems.flatMap { (worktree, items) ->
    val transformed = items.map { StageableFile(it, makeModifier, renderControls) }
    flattened += transformed
    StageableChangesTreeBuilder(makeModifier, renderControls)
      .build(worktree, transformed, settings.byDirectory)
  }
  var anyBusy = false
  var allEnabled = true
  var filesStaged = 0
  var filesPartiallyStaged = 0
  // Only the section's direct children are inspected, and children whose item is not a
  // StageableItem are skipped.
  allChanges.mapNotNull { it.item as? StageableItem }.forEach {
    if (it.busy) anyBusy = true
    if (!it.enabled) allEnabled = false
    if (it.staged === CheckboxState.Checked) filesStaged += 1
    if (it.staged === CheckboxState.Partial) filesPartiallyStaged += 1
  }
  // Take three children: three checked gives Checked, none checked or partial gives Unchecked, and
  // one checked gives Partial. An empty section yields Checked because 0 == 0. Non-stageable
  // children count toward size but never toward filesStaged, so they prevent Checked.
  val overallStagedState = when {
    filesStaged == allChanges.size -> CheckboxState.Checked
    filesStaged == 0 && filesPartiallyStaged == 0 -> CheckboxState.Unchecked
    else -> CheckboxState.Partial
  }
  val section = StageableFilesSection(
    name = title,
    icon = icon,
    busy = anyBusy,
    enabled = allEnabled,
    staged = overallStagedState,
    children = allChanges,
    changes = flattened,
    alwaysVisible = alwaysVisible,
    makeModifier = makeModifier,
    renderControls = renderControls,
  )
  return section.toTreeItem(noXOffset, true)
}
