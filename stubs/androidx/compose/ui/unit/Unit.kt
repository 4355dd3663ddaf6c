// Stand-in for the host's androidx.compose.ui.unit package: sizes and units as plain values.
package androidx.compose.ui.unit

import andel.lines.LineBasedHeight
import kotlin.math.roundToInt

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
  operator fun plus(other: Dp): Dp = Dp(value + other.value)
  operator fun minus(other: Dp): Dp = Dp(value - other.value)
  operator fun unaryMinus(): Dp = Dp(-value)
  operator fun times(other: Float): Dp = Dp(value * other)
  operator fun times(other: Int): Dp = Dp(value * other)
  operator fun div(other: Float): Dp = Dp(value / other)
  operator fun div(other: Int): Dp = Dp(value / other)
  operator fun div(other: Dp): Float = value / other.value
  override fun compareTo(other: Dp): Int = value.compareTo(other.value)

  companion object {
    val Unspecified: Dp = Dp(Float.NaN)
  }
}

operator fun Int.times(other: Dp): Dp = Dp(this * other.value)
operator fun Float.times(other: Dp): Dp = Dp(this * other.value)

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)
val Double.dp: Dp get() = Dp(toFloat())

/**
 * Holds only a number here; Compose's TextUnit also records whether the value is in sp or em.
 */
@JvmInline
value class TextUnit(val value: Float)

val Int.sp: TextUnit get() = TextUnit(toFloat())
val Float.sp: TextUnit get() = TextUnit(this)
val Double.sp: TextUnit get() = TextUnit(toFloat())

/** Pixel density: the stand-in has one pixel per dp. */
interface Density {
  // Both default to 1 here; Compose's Density leaves them to each implementation.
  val density: Float get() = 1f
  val fontScale: Float get() = 1f

  fun Dp.toPx(): Float = value * density
  fun Dp.roundToPx(): Int = toPx().roundToInt()
  fun Dp.toSp(): TextUnit = TextUnit(value / fontScale)
  fun TextUnit.toPx(): Float = value * fontScale * density
  fun TextUnit.toDp(): Dp = Dp(value * fontScale)
  fun Float.toDp(): Dp = Dp(this / density)
  fun Int.toDp(): Dp = Dp(this / density)
}

fun Density(density: Float = 1f, fontScale: Float = 1f): Density = object : Density {
  override val density: Float = density
  override val fontScale: Float = fontScale
}

data class DpOffset(val x: Dp, val y: Dp) {
  companion object {
    val Zero: DpOffset = DpOffset(Dp(0f), Dp(0f))
  }
}

data class DpSize(val width: Dp, val height: Dp) {
  companion object {
    val Zero: DpSize = DpSize(Dp(0f), Dp(0f))
  }
}

data class DpRect(val left: Dp, val top: Dp, val right: Dp, val bottom: Dp) {
  constructor(origin: DpOffset, size: DpSize) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)
}

data class IntRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

enum class LayoutDirection { Ltr, Rtl }

/**
 * No checks here, unlike Compose, which rejects negative minimums or a maximum below its minimum.
 */
data class Constraints(
  val minWidth: Int = 0,
  val maxWidth: Int = Infinity,
  val minHeight: Int = 0,
  val maxHeight: Int = Infinity,
) {
  fun constrainWidth(width: Int): Int = width.coerceIn(minWidth, maxWidth)
  fun constrainHeight(height: Int): Int = height.coerceIn(minHeight, maxHeight)

  companion object {
    const val Infinity: Int = Int.MAX_VALUE
  }
}

/** This height for lines of [lineHeight] each. */
fun LineBasedHeight.toHeight(lineHeight: Float): Float = value * lineHeight / 100f

fun LineBasedHeight.toHeight(lineHeight: Dp): Dp = Dp(toHeight(lineHeight.value))
