package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.frontend.ChangedItem
import fleet.frontend.VcsStatus
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.ActionCallbackScope
import noria.model.ActionContext
import noria.model.DataKey
import noria.model.RequiredData
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.events.HandlerScope

/** Keys under which the changes tree publishes its model and focus, for tests. */
object GitChangesTestKeys {
  val treeModel: DataKey<Any> = DataKey("git.changes.treeModel")
  val treeFocus: DataKey<Any> = DataKey("git.changes.treeFocus")
}

/** Returns [fn]; [captured] are the values the host's closures are keyed by. */
@Suppress("UNUSED_PARAMETER")
internal fun <F> closure(vararg captured: Any?, fn: F): F = fn

/** The file statuses under a row of the changes tree: the file's, a directory's or a section's files. */
internal fun stageableStatusesOf(item: Any?): List<FileStatusEntity> = when (item) {
  is StageableFile -> listOf(item.vcsStatus)
  is StageableDirectory -> item.files.map { it.vcsStatus }
  is StageableFilesSection -> item.changes.flatMap { stageableStatusesOf(it) }
  else -> emptyList()
}

/** Focus data of a row's controls: the statuses of the files under the row. */
@Suppress("UNUSED_PARAMETER")
internal fun ActionContext.stageableFileStatuses(item: ChangedItem, treeOpts: TreeItemOpts): ActionContext =
  put(GitDataKeys.fileStatuses, stageableStatusesOf(item))

/** Revert, Edit and the staging checkbox of a selected file row. */
@Composable
internal fun RowScope.changedControls(item: ChangedItem, buttonStyle: ButtonStyle, pluginScope: PluginScope) {
  // The true flag picks the file-row controls; changedHeaderControls passes false for the header's
  // checkbox. The returned content is then run in this row.
  ChangedControlsRowContent(true, item, buttonStyle, pluginScope)(this)
}

/** The staging checkbox of a section header (stages or unstages the whole section). */
@Composable
internal fun RowScope.changedHeaderControls(item: StageableFilesSection, buttonStyle: ButtonStyle, pluginScope: PluginScope) {
  ChangedControlsRowContent(false, item, buttonStyle, pluginScope)(this)
}

/** The context menu of a changes tree row: stage or unstage, and for a file also revert and open. */
internal fun changedItemMenu(treeItem: TreeItem<ChangedItem>, pluginScope: PluginScope): List<MenuItem> {
  // A tree row without an item gets no menu at all.
  val item = treeItem.item ?: return emptyList()
  val stageable = item as? StageableItem
  val file = item as? StageableFile
  return listOfNotNull(
    stageable?.let { row ->
      val stage = row.staged != CheckboxState.Checked
      MenuItem.Action(
        text = if (stage) "Stage" else "Unstage",
        enabled = row.enabled,
        action = { pluginScope.saga { row.setStaged(stage) } },
      )
    },
    file?.takeIf { it.status != VcsStatus.Removed }?.let {
      // A removed file gets no Open item.
      MenuItem.Action(text = "Open", action = { context -> renderChangedControlsNavigate(it)(HandlerScope.of(context)) })
    },
    file?.let {
      // Revert is enabled or disabled with the row, like Stage.
      MenuItem.Action(text = "Revert", enabled = it.enabled, action = { context -> RevertButtonHandler(it.vcsStatus)(HandlerScope.of(context)) })
    },
  )
}

/**
 * The callback of the toggle action: stages the selected rows unless all of them are staged, in
 * which case it unstages them.
 */
internal fun toggleSelectedFilesCallback(selectedItems: RequiredData<List<Any?>>, pluginScope: PluginScope): ActionCallbackScope.() -> Unit = {
  val items = selectedItems.value.map { (it as? TreeItem<*>)?.item ?: it }
  val statuses = items.flatMap { stageableStatusesOf(it) }.distinct()
  if (statuses.isNotEmpty()) {
    // Stages when any selected stageable row is not fully Checked, and unstages only when all are.
    // Rows that are not StageableItem do not count here. The statuses were made distinct above, so
    // a file selected both alone and under its directory is toggled once.
    val stage = items.filterIsInstance<StageableItem>().any { it.staged != CheckboxState.Checked }
    pluginScope.saga {
      // All collected statuses go to one toggleStatus call.
      toggleStatus(statuses, stage)
    }
  }
}

