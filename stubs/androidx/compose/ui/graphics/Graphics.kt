// Stand-in for the host's androidx.compose.ui.graphics package: colours, paints and a canvas that draws
// nothing (the stand-in is headless).
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset

/** An ARGB colour. */
@JvmInline
value class Color(val argb: Long) {
  companion object {
    val Transparent: Color = Color(0L)
  }
}

fun Color(argb: Int): Color = Color(argb.toLong() and 0xFFFFFFFFL)

/** Source-over blend of this colour onto [background]. */
fun Color.compositeOver(background: Color): Color {
  fun ch(c: Color, shift: Int) = ((c.argb shr shift) and 0xFF) / 255f
  val a = ch(this, 24)
  val ba = ch(background, 24)
  val outA = a + ba * (1 - a)
  if (outA == 0f) return Color.Transparent
  fun mix(shift: Int) = ((ch(this, shift) * a + ch(background, shift) * ba * (1 - a)) / outA * 255).toLong()
  return Color(((outA * 255).toLong() shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0))
}

class Brush private constructor(val colors: List<Color>) {
  companion object {
    fun horizontalGradient(colors: List<Color>): Brush = Brush(colors)
  }
}

enum class PaintingStyle { Fill, Stroke }

class Paint {
  var color: Color = Color(0xFF000000L)
  var style: PaintingStyle = PaintingStyle.Fill
  var strokeWidth: Float = 0f
}

/**
 * Copies three fields. Compose wraps the same skia paint, so later changes show.
 */
fun org.jetbrains.skia.Paint.asComposePaint(): Paint = Paint().also {
  it.color = Color(color)
  it.style = if (isStroke) PaintingStyle.Stroke else PaintingStyle.Fill
  it.strokeWidth = strokeWidth
}

/** Drawing target; headless, every call is a no-op. */
interface Canvas {
  fun drawLine(p1: Offset, p2: Offset, paint: Paint) {}
  fun drawCircle(center: Offset, radius: Float, paint: Paint) {}
}

/** The outline of a component's background or border. */
interface Shape
