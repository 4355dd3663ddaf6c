/*
 * Fills the commit actions row with one button per CommitViewAction, in list order, each labelled
 * with its name and enabled by its flag and followed by an 8 dp spacer. After the buttons comes a
 * configure icon whose popup opens to the right, lists top to bottom and holds
 * CommitSettingsMenuLambda. Every child call sits inside its own enterScope/exitScope pair on the
 * row.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Button
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import noria.impl.Runtime
import noria.ui.components.PopupDirection
import noria.ui.components.PopupPlace
import noria.ui.components.PopupPosition
import noria.ui.components.iconPopupButton

internal class CommitActionsRowLambda(
  private val actions: List<CommitViewAction>,
  private val pluginScope: PluginScope,
  private val repositories: Set<RepositoryEntity>,
  private val settings: ChangesViewSettingsEntity,
) : Function1<RowScope, Unit> {
  override operator fun invoke(row: RowScope) {
    for (action in actions) {
      // The same scope key is entered on every pass of the loop. Each button's click closure
      // captures only its own action, so a click runs CommitActionClick for that action alone.
      Runtime.enterScope(row, 86)
      row.Button(
        text = action.name,
        enabled = action.enabled,
        action = Runtime.closure(arrayOf<Any?>(action), CommitActionClick(action))
      )
      Runtime.exitScope(row)
      Runtime.enterScope(row, 87)
      // The spacer also follows the last button, so the icon sits 8 dp after it; with an empty
      // action list only the icon appears.
      row.Spacer(
        Modifier.width(8.dp)
      )
      Runtime.exitScope(row)
    }
    // Settings popup shown after the action buttons
    Runtime.enterScope(row, 90)
    row.iconPopupButton(
      icon = IconKeys.configure,
      position = PopupPosition(popupPlace = PopupPlace.Right, popupDirection = PopupDirection.TopToBottom),
      content = Runtime.closure(arrayOf<Any?>(pluginScope, repositories, settings), CommitSettingsMenuLambda(pluginScope, repositories, settings))
    )
    Runtime.exitScope(row)
  }
}
