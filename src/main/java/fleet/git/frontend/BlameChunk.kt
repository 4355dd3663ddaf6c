package fleet.git.frontend

import androidx.compose.ui.unit.Dp
import fleet.git.protocol.Oid

/**
 * The commit that last changed a range of lines (`git blame`): its author, when, and the first line
 * of its message. [commitDate] and [authorShort] are the labels drawn in the gutter.
 */
data class BlameChunk(
  val commit: Oid,
  val name: String,
  val email: String,
  /** Author time as "yyyy-MM-dd HH:mm". */
  val shortTimestamp: String,
  val summary: String,
  /** Author date as "yyyy-MM-dd" (the gutter's date column). */
  val commitDate: String,
  /** The author's name as shown in the gutter's name column. */
  val authorShort: String,
)

/**
 * A blame chunk with its [heat]: 0 for the most recent commit of the file, up to [totalHeat] - 1 for
 * the oldest; the gutter fills recent chunks more strongly.
 */
class HeatedBlameChunk(
  val guilty: BlameChunk,
  val heat: Int,
  val totalHeat: Int,
  /** How many label paddings the chunk's box is moved down (none headless). */
  val boxOffset: Float = 0f,
) {
  /** The top of the chunk's label below [top]: the leading above the line plus its baseline. */
  fun boxY(top: Float, baseline: Dp, topHalfLeading: Dp): Float = top + (topHalfLeading + baseline).value

  /** The key of the date label in the laid-out dates. */
  fun dateKey(): String = guilty.commitDate

  /** The key of the name label in the laid-out names. */
  fun nameKey(): String = guilty.authorShort

  /**
   * For example, with three commits at heats 0, 1 and 2, a chunk of a fourth commit gets heat 3
   * and totalHeat 3. That is one past the range of the commits that are found, and it is used for
   * the oldest.
   */
  companion object {
    /** [chunk] with its heat from [heatMap] (commit to heat); a commit missing from it counts as the oldest. */
    fun heat(chunk: BlameChunk, heatMap: Map<Oid, Int>): HeatedBlameChunk =
      HeatedBlameChunk(chunk, heatMap[chunk.commit] ?: heatMap.size, heatMap.size)
  }
}
