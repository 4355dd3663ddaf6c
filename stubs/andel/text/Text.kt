// Stand-in for the host's andel.text package: immutable text (a plain string underneath), text views,
// lines and ranges.
package andel.text

import andel.operation.Operation

enum class LineEnding(val separator: String) {
  LF("\n"), CRLF("\r\n"), CR("\r")
}

/** Immutable text. Lines are separated by '\n' ("\r\n" keeps its '\r' at the end of the line). */
class Text private constructor(private val string: String) {
  companion object {
    fun fromString(string: String): Text = Text(string)
  }

  val charCount: Long get() = string.length.toLong()

  /** Number of lines; a text ending with a line separator has an empty last line. */
  val lineCount: Long by lazy { string.count { it == '\n' }.toLong() + 1 }

  internal val lineStarts: LongArray by lazy {
    val starts = ArrayList<Long>()
    starts.add(0)
    string.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1L) }
    starts.toLongArray()
  }

  fun view(): TextView = TextView(this)

  fun mutableView(): MutableTextView = MutableTextView(this)

  /** This text with every line separator replaced by [lineEnding] (unchanged when it is null). */
  fun useLineEndingsIn(lineEnding: LineEnding?): Text =
    if (lineEnding == null) this else Text(string.replace("\r\n", "\n").replace('\r', '\n').let { if (lineEnding == LineEnding.LF) it else it.replace("\n", lineEnding.separator) })

  fun substring(from: Long, to: Long): String = string.substring(from.toInt(), to.toInt())

  override fun toString(): String = string

  override fun equals(other: Any?): Boolean = other is Text && other.string == string

  override fun hashCode(): Int = string.hashCode()
}

open class TextView(val text: Text) {
  override fun toString(): String = text.toString()
}

class MutableTextView(private var current: Text) : TextView(current) {
  fun edit(operation: Operation) {
    current = operation.apply(current)
  }

  fun text(): Text = current
}

/** One line of a text: [fromChar, toChar) without its separator, [toCharIncludingSeparator] with it. */
data class TextLine(val lineNumber: Long, val fromChar: Long, val toChar: Long, val toCharIncludingSeparator: Long, val lineEnding: LineEnding?)

class TextLines(val text: Text) {
  val size: Long get() = text.lineCount

  fun line(lineNumber: Long): TextLine {
    val starts = text.lineStarts
    val n = lineNumber.coerceIn(0, starts.size - 1L).toInt()
    val from = starts[n]
    val withSep = if (n + 1 < starts.size) starts[n + 1] else text.charCount
    val s = text.toString()
    var to = withSep
    var ending: LineEnding? = null
    if (to > from && s[(to - 1).toInt()] == '\n') {
      to--
      ending = LineEnding.LF
      if (to > from && s[(to - 1).toInt()] == '\r') {
        to--
        ending = LineEnding.CRLF
      }
    }
    return TextLine(n.toLong(), from, to, withSep, ending)
  }

  fun atCharOffset(offset: Long): TextLine {
    val starts = text.lineStarts
    var idx = java.util.Arrays.binarySearch(starts, offset.coerceIn(0, text.charCount))
    if (idx < 0) idx = -idx - 2
    return line(idx.toLong())
  }
}

fun TextView.textLines(): TextLines = TextLines(text)

fun Text.textLines(): TextLines = TextLines(this)

/** The operation replacing [from, to) of this view's text with [replacement]. */
fun TextView.replaceOperation(from: Int, to: Int, replacement: CharSequence): Operation =
  Operation.replace(from.toLong(), text.substring(from.toLong(), to.toLong()), replacement.toString())

data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())

  val length: Long get() = end - start
}

fun TextRange.shift(delta: Long): TextRange = TextRange(start + delta, end + delta)
