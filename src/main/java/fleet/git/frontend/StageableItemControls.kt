/*
 * Wraps an optional control renderer for a tree row and passes it the row's colors, its item and a
 * highlight flag.
 */
package fleet.git.frontend

import fleet.compose.theme.components.ItemCellColors
import fleet.diff.frontend.ChangedItem
import noria.NoriaContext
import noria.ui.components.tree.TreeItemOpts

internal fun stageableItemControls(
  controlContent: (NoriaContext.(ItemCellColors, ChangedItem, Boolean) -> Unit)?,
  colors: ItemCellColors,
  item: ChangedItem,
  treeOpts: TreeItemOpts
): NoriaContext.() -> Unit {
  // A null controlContent yields an empty block. The flag is true when the row is hovered or under
  // the cursor.
  return {
    if (controlContent != null) {
      controlContent(
        colors,
        item,
        treeOpts.isHovered || treeOpts.isCursor
      )
    }
  }
}
