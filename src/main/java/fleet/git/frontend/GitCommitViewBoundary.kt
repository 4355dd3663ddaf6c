/*
 * Builds the commit view inside a Noria boundary that owns a nullable cell for the currently shown
 * blameable editor. The cell is passed down to GitCommitBoxContent. The outer Box reads the cell,
 * and when it is non-null, the inner container exposes it as CurrentCommitFocusData. Both boxes
 * are focus groups.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

import fleet.compose.foundation.focusData
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.frontend.DeltasViewModel
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.boundary
import noria.state

internal fun NoriaContext.gitCommitView(
  deltasModel: DeltasViewModel<GitCommitDelta>,
  changes: GitRevisionChanges,
  pluginScope: PluginScope,
  tab: GitRevisionDiffTabEntity?,
) {
  boundary {
    // The cell starts as null, so no commit focus data is exposed until something sets it.
    val blameableEditorCell = state<GitBlameableEditor?> { null }
    Box(modifier = Modifier.fillMaxSize().focusGroup()) {
      val shownEditor = read(blameableEditorCell)
      // Expose the currently shown blameable editor as focus data while it exists
      val containerModifier = if (shownEditor != null) {
        Modifier.focusData({ CurrentCommitFocusData(shownEditor) })
      } else {
        Modifier
      }

      // containerModifier comes first, so any focus data attaches to the island-background box
      // itself. propagateMinConstraints makes the content fill that box.
      Box(modifier = containerModifier.fillMaxSize().background(getTheme().get(ThemeKeys.islandBackground)).focusGroup(), propagateMinConstraints = true) {
        GitCommitBoxContent(deltasModel, changes, pluginScope, tab, blameableEditorCell)
      }
    }
  }
}
