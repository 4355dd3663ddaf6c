// Stand-in for the host's androidx.compose.ui.graphics.drawscope package: the receiver of drawing
// lambdas. Headless: sizes are plain values and nothing is painted.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect

interface DrawTransform {
  fun translate(left: Float = 0f, top: Float = 0f)
}

interface DrawContext {
  val canvas: Canvas
  val transform: DrawTransform
}

interface DrawScope : Density {
  val size: Size
  val drawContext: DrawContext

  /**
   * Draws nothing here, unlike Compose, which fills the rectangle with the colour.
   */
  fun drawRect(color: Color, topLeft: Offset = Offset.Zero, size: Size = this.size) {}

  fun DpOffset.toOffset(): Offset = Offset(x.toPx(), y.toPx())
  fun DpRect.toRect(): Rect = Rect(left.toPx(), top.toPx(), right.toPx(), bottom.toPx())
}

inline fun DrawScope.translate(left: Float = 0f, top: Float = 0f, block: DrawScope.() -> Unit) {
  drawContext.transform.translate(left, top)
  block()
  drawContext.transform.translate(-left, -top)
}

inline fun DrawScope.drawIntoCanvas(block: (Canvas) -> Unit) = block(drawContext.canvas)
