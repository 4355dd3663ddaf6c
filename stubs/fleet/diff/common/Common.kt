// Stand-in for the host's fleet.diff.common package: line diffs of two texts (side by side), three-side
// diffs, their fragments and the three-way merge of a conflicting chunk, computed with java-diff-utils.
package fleet.diff.common

import andel.text.Text
import andel.text.TextLine
import andel.text.TextRange
import andel.text.textLines
import com.github.difflib.DiffUtils

enum class DiffFragmentType {
  UNCHANGED, ADDED, DELETED, MODIFIED, EMPTY
}

/**
 * The lines [startLine, startLine + lineCount) of one side's text. [editRange] covers them with their line
 * separators, [paintRange] without the last separator; [fragmentText] is the text of [editRange].
 */
class DiffFragment(
  val id: Long,
  val type: DiffFragmentType,
  val startLine: Long,
  val lineCount: Int,
  val startOffset: Long,
  val endOffset: Long,
  val endOffsetExcluding: Long,
  val fragmentText: CharSequence,
  /** The last line of the fragment (the line at [startLine] when it is empty). */
  val line: TextLine,
) {
  val editRange: TextRange get() = TextRange(startOffset, endOffset)
  val paintRange: TextRange get() = TextRange(startOffset, endOffsetExcluding)

  /** A deletion before the first line: its interline sits above the line. */
  val revertableInterlineAbove: Boolean get() = startLine == 0L

  override fun toString(): String = "DiffFragment(id=$id, type=$type, lines=$startLine+$lineCount, offsets=$startOffset..$endOffset)"
}

internal fun fragmentOf(id: Long, type: DiffFragmentType, text: Text, startLine: Long, lineCount: Int): DiffFragment {
  val lines = text.textLines()
  val total = text.lineCount
  val first = startLine.coerceIn(0, total)
  val startOffset = if (first >= total) text.charCount else lines.line(first).fromChar
  if (lineCount <= 0) {
    return DiffFragment(id, type, startLine, 0, startOffset, startOffset, startOffset, "",
                        lines.line(first.coerceAtMost(total - 1)))
  }
  val last = lines.line((first + lineCount - 1).coerceAtMost(total - 1))
  return DiffFragment(id, type, startLine, lineCount, startOffset, last.toCharIncludingSeparator, last.toChar,
                      text.substring(startOffset, last.toCharIncludingSeparator), last)
}

internal fun lineContents(text: Text): List<String> {
  val lines = text.textLines()
  return (0 until text.lineCount).map { val l = lines.line(it); text.substring(l.fromChar, l.toChar) }
}

/** One chunk of a two-side line diff: [leftStart, leftStart + leftCount) against [rightStart, rightStart + rightCount). */
data class SideBySideChunk(
  val type: DiffFragmentType,
  val leftStart: Int,
  val leftCount: Int,
  val rightStart: Int,
  val rightCount: Int,
  /** The left side's text of a changed chunk (with separators), so that the left side can be rebuilt from the right text. */
  val leftText: String,
)

/** A line diff of an old (left) and a new (right) text: chunks that cover both texts, unchanged and changed ones alternating. */
class SideBySideDiff(val chunks: List<SideBySideChunk>) {
  fun isEmpty(): Boolean = chunks.all { it.type == DiffFragmentType.UNCHANGED }

  fun fragmentIds(): List<Long> = chunks.indices.map { it.toLong() }

  fun fragmentType(id: Long): DiffFragmentType = chunks.getOrNull(id.toInt())?.type ?: DiffFragmentType.UNCHANGED

  fun leftFragment(id: Long, text: Text): DiffFragment = chunks[id.toInt()].let { fragmentOf(id, it.type, text, it.leftStart.toLong(), it.leftCount) }

  fun rightFragment(id: Long, text: Text): DiffFragment = chunks[id.toInt()].let { fragmentOf(id, it.type, text, it.rightStart.toLong(), it.rightCount) }

  /** Every fragment of the left side, read from [text], the left text. */
  fun leftSide(text: Text): List<DiffFragment> = chunks.indices.map { leftFragment(it.toLong(), text) }

  /** Every fragment of the right side, read from [text], the right text. */
  fun rightSide(text: Text): Sequence<DiffFragment> = chunks.indices.asSequence().map { rightFragment(it.toLong(), text) }

  /** The changed right fragments that end at or after [offset] of the right [text], in order. */
  fun queryRight(offset: Long, text: Text): Sequence<DiffFragment> =
    rightSide(text).filter { it.type != DiffFragmentType.UNCHANGED && it.endOffsetExcluding >= offset }

  /** The left line that right line [currentLine] was, when it is unchanged. */
  fun getOriginalLine(currentLine: Int): Int? {
    val chunk = chunks.firstOrNull { currentLine >= it.rightStart && currentLine < it.rightStart + it.rightCount } ?: return null
    return if (chunk.type == DiffFragmentType.UNCHANGED) chunk.leftStart + (currentLine - chunk.rightStart) else null
  }

  /** The left line at which right line [currentLine] lies: its own line when unchanged, else the start of its chunk. */
  fun getCurrentLine(currentLine: Int): Int? {
    val chunk = chunks.firstOrNull { currentLine >= it.rightStart && currentLine < it.rightStart + it.rightCount }
                ?: chunks.lastOrNull { it.rightStart <= currentLine }
                ?: return null
    return if (chunk.type == DiffFragmentType.UNCHANGED) chunk.leftStart + (currentLine - chunk.rightStart) else chunk.leftStart
  }

  /** How many lines right line [currentLine] lies below its place on the left side: a changed line's place is its chunk's left start; an unchanged line next to deleted lines leads to those lines. */
  fun currentLineOffset(currentLine: Int): Int {
    chunks.firstOrNull { it.type != DiffFragmentType.UNCHANGED && currentLine >= it.rightStart && currentLine < it.rightStart + it.rightCount }
      ?.let { return currentLine - it.leftStart }
    // next to deleted lines (on the line above or below them) the offset leads to those lines
    chunks.firstOrNull { it.type != DiffFragmentType.UNCHANGED && it.rightCount == 0 && currentLine in it.rightStart - 1..it.rightStart }
      ?.let { return currentLine - it.leftStart }
    val chunk = chunks.lastOrNull { it.rightStart <= currentLine } ?: return 0
    return if (chunk.type == DiffFragmentType.UNCHANGED) chunk.rightStart - chunk.leftStart
    else (chunk.rightStart + chunk.rightCount) - (chunk.leftStart + chunk.leftCount)
  }

  /** The left side of the chunks [from, to), with unchanged chunks read from [rightText]. */
  fun printLeftSideRangeSlices(from: Int, to: Int, rightText: Text): String = buildString {
    for (i in from until to.coerceAtMost(chunks.size)) {
      val chunk = chunks[i]
      if (chunk.type == DiffFragmentType.UNCHANGED) append(rightFragment(i.toLong(), rightText).fragmentText)
      else append(chunk.leftText)
    }
  }

  override fun toString(): String = "SideBySideDiff($chunks)"
}

/** The line diff of [left] (old) and [right] (new). */
fun ijDiff(left: Text, right: Text): SideBySideDiff {
  val leftLines = lineContents(left)
  val rightLines = lineContents(right)
  val deltas = DiffUtils.diff(leftLines, rightLines).deltas.sortedBy { it.source.position }
  val chunks = ArrayList<SideBySideChunk>()
  var l = 0
  var r = 0
  fun unchangedUpTo(leftEnd: Int) {
    if (leftEnd > l) {
      chunks.add(SideBySideChunk(DiffFragmentType.UNCHANGED, l, leftEnd - l, r, leftEnd - l, ""))
      r += leftEnd - l
      l = leftEnd
    }
  }
  for (delta in deltas) {
    unchangedUpTo(delta.source.position)
    val lc = delta.source.size()
    val rc = delta.target.size()
    val type = when {
      // only blank lines added or removed: an empty diff
      (lc == 0 || rc == 0) && (delta.source.lines + delta.target.lines).all { it.isBlank() } -> DiffFragmentType.EMPTY
      lc == 0 -> DiffFragmentType.ADDED
      rc == 0 -> DiffFragmentType.DELETED
      else -> DiffFragmentType.MODIFIED
    }
    chunks.add(SideBySideChunk(type, l, lc, r, rc, fragmentOf(0, type, left, l.toLong(), lc).fragmentText.toString()))
    l += lc
    r += rc
  }
  unchangedUpTo(leftLines.size)
  return SideBySideDiff(chunks)
}

enum class ThreeSideDiffSide {
  LEFT, BASE, RIGHT;

  companion object {
    val ONE: ThreeSideDiffSide get() = LEFT
    val THREE: ThreeSideDiffSide get() = RIGHT
  }
}

/** One changed chunk of a three-side diff: a line range on each side ([starts]/[counts] indexed by side ordinal). */
data class ThreeSideChunk(val starts: List<Int>, val counts: List<Int>, val leftChanged: Boolean, val rightChanged: Boolean)

/** The chunks where the left or the right text differs from the middle (BASE) text; fragment ids are chunk indices. */
class ThreeSideDiff(val chunks: List<ThreeSideChunk>) {
  val size: Int get() = chunks.size

  fun fragmentIds(): List<Long> = chunks.indices.map { it.toLong() }

  fun fragment(id: Long, side: ThreeSideDiffSide, text: Text): DiffFragment {
    val chunk = chunks[id.toInt()]
    val i = side.ordinal
    val type = when {
      side == ThreeSideDiffSide.LEFT && !chunk.leftChanged -> DiffFragmentType.UNCHANGED
      side == ThreeSideDiffSide.RIGHT && !chunk.rightChanged -> DiffFragmentType.UNCHANGED
      chunk.counts[i] == 0 -> DiffFragmentType.EMPTY
      side != ThreeSideDiffSide.BASE && chunk.counts[ThreeSideDiffSide.BASE.ordinal] == 0 -> DiffFragmentType.ADDED
      else -> DiffFragmentType.MODIFIED
    }
    return fragmentOf(id, type, text, chunk.starts[i].toLong(), chunk.counts[i])
  }

  override fun toString(): String = "ThreeSideDiff($chunks)"
}

/** Reads the fragments of one side of a diff from that side's text. */
interface DiffReader {
  fun fragment(id: Long): DiffFragment

  fun fragments(): List<DiffFragment>
}

/** Reads the fragments of one side of a three-side diff from that side's text. */
class ThreeSideDiffReader(val diff: ThreeSideDiff, val text: Text, val side: ThreeSideDiffSide) : DiffReader {
  override fun fragment(id: Long): DiffFragment = diff.fragment(id, side, text)

  override fun fragments(): List<DiffFragment> = diff.fragmentIds().map(::fragment)
}

fun threeSideDiffReader(diff: ThreeSideDiff, text: Text, side: ThreeSideDiffSide): ThreeSideDiffReader = ThreeSideDiffReader(diff, text, side)

/** The three-side diff of [base] (LEFT), [result] (BASE, the middle text) and [changes] (RIGHT). */
fun buildThreeSideDiff(base: Text, result: Text, changes: Text): ThreeSideDiff =
  ThreeSideDiff(merge3(lineContents(result), lineContents(base), lineContents(changes)).filter { it.leftChanged || it.rightChanged })

/** A conflict in a document: the text between and including the conflict markers. */
data class MergeConflict(val startOffset: Long, val endOffset: Long) {
  val range: TextRange get() = TextRange(startOffset, endOffset)
}

/**
 * Merges [left] and [right], both made from [base]: the merged text when their changes do not overlap (or
 * are the same), null when they conflict.
 */
fun tryResolveConflict(left: CharSequence, base: CharSequence, right: CharSequence): CharSequence? {
  val l = left.toString()
  val b = base.toString()
  val r = right.toString()
  when {
    l == r -> return l
    l == b -> return r
    r == b -> return l
  }
  val baseLines = b.split('\n')
  val leftLines = l.split('\n')
  val rightLines = r.split('\n')
  val out = ArrayList<String>()
  var bi = 0
  for (chunk in merge3(baseLines, leftLines, rightLines)) {
    val bs = chunk.starts[1]
    while (bi < bs) out.add(baseLines[bi++])
    val leftPart = leftLines.subList(chunk.starts[0], chunk.starts[0] + chunk.counts[0])
    val rightPart = rightLines.subList(chunk.starts[2], chunk.starts[2] + chunk.counts[2])
    when {
      chunk.leftChanged && chunk.rightChanged && leftPart != rightPart -> return null
      chunk.leftChanged -> out.addAll(leftPart)
      else -> out.addAll(rightPart)
    }
    bi = bs + chunk.counts[1]
  }
  while (bi < baseLines.size) out.add(baseLines[bi++])
  return out.joinToString("\n")
}

/**
 * The changed regions of a three-way comparison: where [left] or [right] differs from [base]; overlapping or
 * touching changes of the two sides form one chunk. Starts and counts are indexed LEFT, BASE, RIGHT.
 */
internal fun merge3(base: List<String>, left: List<String>, right: List<String>): List<ThreeSideChunk> {
  class Change(val side: Int, val baseStart: Int, val baseEnd: Int, val shift: Int)

  fun changes(side: Int, other: List<String>): List<Change> =
    DiffUtils.diff(base, other).deltas.map {
      Change(side, it.source.position, it.source.position + it.source.size(), it.target.size() - it.source.size())
    }

  val all = (changes(0, left) + changes(2, right)).sortedWith(compareBy({ it.baseStart }, { it.baseEnd }))
  val groups = ArrayList<MutableList<Change>>()
  var groupEnd = -1
  for (c in all) {
    if (groups.isNotEmpty() && c.baseStart <= groupEnd) {
      groups.last().add(c)
      groupEnd = maxOf(groupEnd, c.baseEnd)
    }
    else {
      groups.add(mutableListOf(c))
      groupEnd = c.baseEnd
    }
  }
  val shiftBefore = intArrayOf(0, 0, 0)
  return groups.map { group ->
    val bs = group.minOf { it.baseStart }
    val be = group.maxOf { it.baseEnd }
    val starts = MutableList(3) { 0 }
    val counts = MutableList(3) { 0 }
    for (side in listOf(0, 2)) {
      val inGroup = group.filter { it.side == side }.sumOf { it.shift }
      starts[side] = bs + shiftBefore[side]
      counts[side] = be - bs + inGroup
      shiftBefore[side] += inGroup
    }
    starts[1] = bs
    counts[1] = be - bs
    ThreeSideChunk(starts, counts, group.any { it.side == 0 }, group.any { it.side == 2 })
  }
}
