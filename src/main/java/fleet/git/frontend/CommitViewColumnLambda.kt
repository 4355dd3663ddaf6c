/*
 * Lays out the commit panel as a column. At the top is a box capped at 120 dp holding the message
 * editor, then an 8 dp spacer, then a vertically centred row of action buttons and the settings
 * popup. The same actions list drives both the row's buttons and its context actions, each
 * converted with toContextAction under the plugin scope. Each constructor value is captured only
 * by the child closures that use it.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.contextActions
import fleet.kernel.plugins.PluginScope
import noria.impl.Runtime
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel

internal class CommitViewColumnLambda(
  private val commitEditorModel: EditorModel,
  private val commitEditorData: EditorData,
  private val selectedCount: Int,
  private val conflictsCount: Int,
  private val actions: List<CommitViewAction>,
  private val pluginScope: PluginScope,
  private val repositories: Set<RepositoryEntity>,
  private val settings: ChangesViewSettingsEntity,
) : Function1<ColumnScope, Unit> {
  override operator fun invoke(column: ColumnScope) {
    // propagateMinConstraints hands the box's minimum size on to the editor, so the input fills at
    // least the space the column gives it; heightIn bounds only the maximum.
    column.Box(
      modifier = Modifier.heightIn(max = 120.dp),
      propagateMinConstraints = true,
      content = Runtime.closure(arrayOf<Any?>(commitEditorModel, commitEditorData, selectedCount, conflictsCount), CommitEditorBoxLambda(commitEditorModel, commitEditorData, selectedCount, conflictsCount))
    )
    Runtime.enterScope(column, 85)
    column.Spacer(
      Modifier.height(8.dp)
    )
    Runtime.exitScope(column)
    val rowModifier = Modifier.contextActions(
      actions.map { action -> action.toContextAction(pluginScope) }
    )
    Runtime.enterScope(column, 91)
    column.Row(
      modifier = rowModifier,
      verticalAlignment = Alignment.CenterVertically,
      content = Runtime.closure(arrayOf<Any?>(actions, pluginScope, repositories, settings), CommitActionsRowLambda(actions, pluginScope, repositories, settings))
    )
    Runtime.exitScope(column)
  }
}
