/*
 * Draws a deleted-line status marker as a strip anchored at the draw scope's origin. Its width is
 * read from a State each time it draws, and its height is the fixed deleteLineStatusHeight.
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

internal class DeletedTopLineStatusRect(
    private val deleteRoundingStyle: EnumSet<GitLineStatusRounding>,
    private val color: Color,
    private val widthDelegate: State<Dp>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // The rect is converted inside the scope because toRect needs the scope's density; reading
        // widthDelegate.value here picks up the width current at draw time.
        val rect = with(scope) {
            DpRect(
                DpOffset.Zero,
                DpSize(
                    widthDelegate.value,
                    deleteLineStatusHeight
                )
            ).toRect()
        }
        // The pixel size and top-left of the rect go to drawGitLineStatus together with the
        // rounding style and color.
        scope.drawGitLineStatus(
            deleteRoundingStyle,
            color,
            rect.size,
            rect.topLeft
        )
    }
}
