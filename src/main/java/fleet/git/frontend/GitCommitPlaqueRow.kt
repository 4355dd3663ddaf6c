/*
 * Renders a one-row header for a Git delta. The left side shows a status icon and the file with
 * its icon, laid out using the delta's repository worktree. A weighted spacer pushes an "Edit"
 * ghost button to the far right. The button appears only for files that are not removed, and its
 * navigation target is computed when the action runs.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.FileWithIcon
import fleet.diff.frontend.deltaViewLocation
import fleet.frontend.actions.getEditorEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.NavigationActionId
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import fleet.frontend.statusIcon
import fleet.frontend.ui.components.ActionGhostButton
import fleet.git.protocol.GitFileStatus

import noria.NoriaContext

internal fun NoriaContext.plaque(delta: GitDelta, colors: DeltaPlaqueTextColors) {
  Row {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      // statusIcon may return null, in which case no icon is drawn and the file label starts the
      // row.
      statusIcon(delta.vcsStatus)?.let { Icon(it) }
      val worktree = getWorktree(delta.repository)
      FileWithIcon(delta, worktree, colors)
    }
    // weight(1f) makes the spacer take all leftover width, so the Edit button sits at the right
    // edge.
    Spacer(Modifier.weight(1f))
    // Removed files get no Edit button.
    if (delta.status != GitFileStatus.Removed) {
      ActionGhostButton(id = NavigationActionId.Navigate.id, iconKey = IconKeys.edit, label = "Edit", focusDataProvider = {
        it.put(NavigationDataKeys.navigationData, NavigationData(requestFocus = false, locations = { actionContext ->
          deltaViewLocation(delta, actionContext.getEditorEntity())?.let { listOf(it) } ?: emptyList()
        }), NavigationDataKeys.navigationData)
      })
    }
  }
}
