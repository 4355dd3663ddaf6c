// Stand-in for the host's androidx.compose.ui.layout package: custom layouts. Headless: a layout renders
// its contents and does not measure.
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import noria.NoriaContext

interface MeasureResult {
  val width: Int
  val height: Int
}

abstract class Placeable(val width: Int, val height: Int) {
  abstract fun place(x: Int, y: Int)

  interface PlacementScope
}

interface Measurable {
  fun measure(constraints: Constraints): Placeable
}

interface MeasureScope : Density {
  fun layout(width: Int, height: Int, placementBlock: Placeable.PlacementScope.() -> Unit): MeasureResult {
    // Runs placement at once. Compose defers it to the placement phase.
    placementBlock(object : Placeable.PlacementScope {})
    return object : MeasureResult {
      override val width: Int = width
      override val height: Int = height
    }
  }
}

/** Lays out several content groups with one measure policy; headless, the contents are rendered in order. */
fun NoriaContext.Layout(
  contents: List<() -> Unit>,
  modifier: Modifier = Modifier,
  measurePolicy: MeasureScope.(List<List<Measurable>>, Constraints) -> MeasureResult,
) {
  contents.forEach { it() }
}
