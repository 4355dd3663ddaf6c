/*
 * Composes the deltas list: DeltasView draws the model's deltas, using GitDiffDeltaPlaque for each
 * delta's plaque and GitDiffDeltaRenderer for its body. That renderer falls back to the given
 * simple renderer for files without conflicts, and the plaque shares the status map and the
 * conflict counter.
 */
package fleet.git.frontend

import androidx.compose.ui.unit.Dp

import fleet.api.FileAddress
import fleet.diff.frontend.DeltasView
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DeltasViewModel
import fleet.kernel.plugins.PluginScope

import kotlin.jvm.internal.Ref

import noria.NoriaContext
import noria.StateCell

internal class GitDeltasContent(
  private val deltasModel: DeltasViewModel<GitDelta>,
  private val pluginScope: PluginScope,
  private val changesByFileAddress: HashMap<FileAddress, FileStatusEntity>,
  private val simpleDeltasRenderer: (NoriaContext, GitDelta, StateCell<DeltasViewFocusState>, Dp) -> Unit,
  private val conflicts: Ref.IntRef,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      DeltasView(
        deltasModel,
        GitDiffDeltaPlaque(pluginScope, changesByFileAddress, conflicts),
        GitDiffDeltaRenderer(pluginScope, simpleDeltasRenderer),
      )
    }
  }
}
