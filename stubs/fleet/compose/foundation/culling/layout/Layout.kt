// Stand-in for the host's fleet.compose.foundation.culling.layout package: a layout that draws only its
// visible part. Headless: nothing is measured or drawn, so the measure block is not run.
package fleet.compose.foundation.culling.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import noria.NoriaContext

/** Where a culling layout draws its content. */
interface CullingPlacementScope : Density {
  fun drawText(textLayoutResult: TextLayoutResult, color: Color, topLeft: Offset = Offset.Zero) {}
}

interface CullingMeasureScope : Density {
  fun layout(width: Int, height: Int, placement: CullingPlacementScope.() -> Unit)
}

fun NoriaContext.CullingLayout(modifier: Modifier = Modifier, measure: CullingMeasureScope.(Constraints) -> Unit) {}
