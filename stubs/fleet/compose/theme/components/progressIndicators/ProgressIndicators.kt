// Stand-in for the host's fleet.compose.theme.components.progressIndicators package: progress bars,
// recorded as "progress" nodes.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.node

enum class ProgressBarSize { DEFAULT, COMPACT }

/** A progress bar without a known fraction. */
fun NoriaContext.ProgressBarIndeterminate(modifier: Modifier = Modifier, size: ProgressBarSize = ProgressBarSize.DEFAULT) {
  node("progress", props = mapOf("size" to size, "modifier" to modifier))
}
