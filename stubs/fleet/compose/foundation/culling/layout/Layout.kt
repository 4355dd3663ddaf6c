// Stand-in for the host's fleet.compose.foundation.culling.layout package: a layout that draws only its
// visible part. Headless: nothing is measured; the texts the layout draws are recorded as "text" nodes.
package fleet.compose.foundation.culling.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import noria.NoriaContext
import noria.node

/** Where a culling layout draws its content. */
interface CullingPlacementScope : Density {
  fun drawText(textLayoutResult: TextLayoutResult, color: Color, topLeft: Offset = Offset.Zero) {}
}

interface CullingMeasureScope : Density {
  fun layout(width: Int, height: Int, placement: CullingPlacementScope.() -> Unit)
}

/** Runs [measure] with unbounded constraints and its placement at once; each text drawn is a "text" node. */
fun NoriaContext.CullingLayout(modifier: Modifier = Modifier, measure: CullingMeasureScope.(Constraints) -> Unit) {
  val context = this
  val placementScope = object : CullingPlacementScope {
    override fun drawText(textLayoutResult: TextLayoutResult, color: Color, topLeft: Offset) {
      context.node("text", textLayoutResult.text)
    }
  }
  object : CullingMeasureScope {
    override fun layout(width: Int, height: Int, placement: CullingPlacementScope.() -> Unit) = placementScope.placement()
  }.measure(Constraints())
}
