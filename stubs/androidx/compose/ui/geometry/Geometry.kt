// Stand-in for the host's androidx.compose.ui.geometry package: points, sizes and rectangles in pixels.
package androidx.compose.ui.geometry

data class Offset(val x: Float, val y: Float) {
  companion object {
    val Zero: Offset = Offset(0f, 0f)
  }
}

data class Size(val width: Float, val height: Float)

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  constructor(offset: Offset, size: Size) : this(offset.x, offset.y, offset.x + size.width, offset.y + size.height)

  val topLeft: Offset get() = Offset(left, top)
  val size: Size get() = Size(right - left, bottom - top)
}
