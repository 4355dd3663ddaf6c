/*
 * Draws the status marker for a deleted range at the top-left of the draw area. Its width is the
 * delegate's current value and its height is deleteLineStatusHeight. The rounding style and color
 * are passed through to drawGitLineStatus.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import fleet.frontend.ui.editor.deleteLineStatusHeight
import fleet.util.EnumSet

private class DeletedBottomLineStatus(
  private val deleteRoundingStyle: EnumSet<GitLineStatusRounding>,
  private val color: Color,
  private val widthDelegate : State<Dp>,
) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // The width is read from the State on each draw, so later width changes apply without building
    // a new instance. The dp rectangle is converted to pixels with the DrawScope's density.
    val deleteStatusRect =
      DpRect(
        DpOffset.Zero,
        DpSize(
          widthDelegate.value,
          deleteLineStatusHeight
        )
      ).let { with(scope) { it.toRect() } }

    scope.drawGitLineStatus(deleteRoundingStyle, color, deleteStatusRect.size, deleteStatusRect.topLeft)
  }

}
