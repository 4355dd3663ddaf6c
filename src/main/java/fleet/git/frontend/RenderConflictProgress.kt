/*
 * Draws a compact indeterminate progress bar; as a stateless singleton it can be passed as a
 * render function wherever one is needed.
 */
package fleet.git.frontend

import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarSize

import noria.NoriaContext

internal object RenderConflictProgress : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
  }
}
