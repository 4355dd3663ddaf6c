/*
 * Renders rows of a changed-files tree and builds that tree's model. renderNameAndMoved draws a
 * file path tinted by its VCS status and shows the old path for moved files. renderNameAndHint
 * draws a name with speed-search highlighting and an optional secondary hint. commitFilesModel
 * puts the supplied file trees under a hidden root. It keeps the tree state and scroll state in
 * durable state keyed by the parent entity, and routes clicks and confirmations to the caller's
 * onClick.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity

import fleet.api.FileAddress
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.ChangesTreeModel
import fleet.diff.frontend.FilePath
import fleet.diff.frontend.path
import fleet.frontend.actions.getWindowEntity
import fleet.frontend.maybeStatusColor
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.GitFileStatus

import noria.NoriaContext
import noria.model.Propagate
import noria.model.ThemeKey
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeState
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.noXOffset
import noria.ui.components.tree.treeModel
import noria.ui.core.ScrollState

/**
 * Draws one file row. The name takes the theme colour for the delta's VCS status when
 * maybeStatusColor returns a key, and otherwise falls back to colors.text.
 */
@Composable
fun RowScope.renderNameAndMoved(
    delta: GitDelta,
    workspace: FileAddress,
    colors: ItemCellColors,
    opts: TreeItemOpts,
    renderParent: Boolean,
    nameSuffix: String = "",
) {
    val path = delta.path
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        val oldPath = delta.oldPath
        // The previous path is only shown for moved files
        val movedFrom = if (delta.status == GitFileStatus.Moved) oldPath else null
        // renderParent controls whether the parent folder is shown, and nameSuffix is appended
        // after the name.
        FilePath(
            filePath = path,
            prevFilePath = movedFrom,
            workspace = workspace,
            color = delta.vcsStatus.maybeStatusColor()?.let { getTheme().get(it) } ?: colors.text,
            secondaryColor = colors.secondaryText,
            textColor = colors.text,
            showParentFolder = renderParent,
            matcher = opts.matcher,
            suffix = nameSuffix
        )
    }
}

/**
 * Draws a plain name row. Text that matches the tree's matcher is built with nameStyle, and the
 * multiline style lets long names wrap.
 */
@Composable
fun RowScope.renderNameAndHint(
    name: String,
    hint: String?,
    colors: ItemCellColors,
    opts: TreeItemOpts,
    nameStyle: ThemeKey<TextSpec> = TextStyleKeys.default,
) {
    UiText(
        buildStringWithMatcher(name, opts.matcher, nameStyle, colors.text),
        style = TextStyleKeys.defaultMultiline,
        paragraphStyle = NoriaParagraphStyle.multiline
    )
    // When hint is null, only the name is drawn, with no spacer after it.
    hint?.let {
        Spacer(Modifier.width(8.dp))
        UiText(it, color = colors.secondaryText)
    }
}

/**
 * Returns a ChangesTreeModel whose tree and scroll state persist per parent entity, so each parent
 * keeps its own expansion and position.
 */
@Composable
fun NoriaContext.commitFilesModel(
    parent: Entity,
    fileTrees: List<TreeItem<Any>>,
    onClick: (WindowEntity, List<ChangedItem>, openPreview: Boolean) -> Unit,
): ChangesTreeModel {
    // The key "changesTree" separates this state from other durable state stored on the same
    // parent.
    val treeState = durableState(parent, "changesTree") { TreeState() }
    // The root is expanded, not searchable and renders nothing. Its children lambda returns
    // fileTrees, so only the file items appear as rows. Every selected item is cast to
    // ChangedItem, so an item of any other type throws. A click calls onClick with openPreview
    // true. A confirm calls it with false and returns Propagate.STOP so the event goes no further.
    val tree = treeModel(
        root = TreeItem(
            id = "root",
            item = Unit,
            checked = true,
            expanded = true,
            children = { fileTrees },
            name = "root",
            horizontalScrollPolicy = noXOffset,
            searchable = false,
            searchString = "",
            render = { _, _ -> }
        ),
        opts = TreeViewOptions(
            speedSearch = SpeedSearchOptions.Default(
                padding = PaddingValues(8.dp, 2.dp, 48.dp, 8.dp),
            ),
            longItemTooltips = true,
            autoExpand = false,
            allowUnchecking = true,
            initialFocus = true,
            itemSpacing = defaultListItemSpacing(),
        ),
        state = treeState, 
        onItemClick = { selected ->
            onClick(actionContext.getWindowEntity(), selected.map { it.item as ChangedItem }, true)
        }, 
        onItemConfirm =  { selected ->
            onClick(actionContext.getWindowEntity(), selected.map { it.item as ChangedItem }, false)
            Propagate.STOP
        },
    )
    // Scroll position is stored under its own key on the same parent, separate from the tree
    // state.
    val scrollState = durableState(parent, "changes-tree-scroll-state") { ScrollState.empty() }
    return ChangesTreeModel(tree, scrollState)
}
