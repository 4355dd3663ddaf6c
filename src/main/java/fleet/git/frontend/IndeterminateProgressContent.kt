/*
 * Draws an indeterminate progress bar, shown beneath the clone progress row.
 */
package fleet.git.frontend

import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import noria.NoriaContext

internal fun NoriaContext.IndeterminateProgressContent() {
  ProgressBarIndeterminate()
}
