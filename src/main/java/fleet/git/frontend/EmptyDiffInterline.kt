package fleet.git.frontend

import andel.lines.Interline
import andel.lines.LineBasedHeight

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Interline of an empty diff fragment (lines added or removed at a point of the other side): a
 * thin line of the modified colour, drawn by renderEmptyDiffInterline.
 */
data class EmptyDiffInterline(
  val height: LineBasedHeight,
  val binding: Interline.Binding,
) : Interline {
  /**
   * The instance property height is line-based; this companion height is a fixed Dp thickness with
   * the same name.
   */
  companion object {
    /**
     * Drawn thickness of the line.
     */
    val height: Dp = 2.dp
  }
}
