// Stand-in for the host's andel.lines package: laid-out lines, interlines (blocks between lines),
// gutter widgets and heights counted in hundredths of a line.
package andel.lines

/** A laid-out line of an editor: line [lineIdx] covering the offsets [from, to]. */
data class Line(val lineIdx: Long, val from: Long, val to: Long)

/** A height in hundredths of a line. */
@JvmInline
value class LineBasedHeight(val value: Long) {
  companion object {
    val ONE_LINE: LineBasedHeight = LineBasedHeight(100)
  }

  operator fun plus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(value + other.value)

  operator fun minus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(value - other.value)
}

/** A block shown between lines. */
interface Interline {
  enum class Binding {
    AboveLine, BelowLine
  }
}

/** A marker shown in the gutter. */
interface GutterWidget
