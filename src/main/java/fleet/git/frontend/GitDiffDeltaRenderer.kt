/*
 * Chooses how a delta's body is drawn: conflicted files get the conflict view, and every other
 * status goes to the injected simple renderer with the same arguments.
 */
package fleet.git.frontend

import androidx.compose.ui.unit.Dp

import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.path
import fleet.git.protocol.GitFileStatus
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell

internal class GitDiffDeltaRenderer(
  private val pluginScope: PluginScope,
  private val simpleDeltasRenderer: (NoriaContext, GitDelta, StateCell<DeltasViewFocusState>, Dp) -> Unit,
) : (NoriaContext, GitDelta, StateCell<DeltasViewFocusState>, Dp) -> Unit {

  override fun invoke(context: NoriaContext, delta: GitDelta, focusElement: StateCell<DeltasViewFocusState>, yoff: Dp) {
    when {
      // Only the Conflict status is special-cased, and renderConflict gets the path rather than
      // the whole delta.
      delta.status == GitFileStatus.Conflict -> with(context) {
        renderConflict(pluginScope, delta.path, focusElement, yoff)
      }

      else -> simpleDeltasRenderer(context, delta, focusElement, yoff)
    }
  }
}
