/*
 * Draws an optional status block at its offset on a gutter line's canvas; a null pair draws
 * nothing.
 */
package fleet.git.frontend

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.DpOffset

internal class DiffLineRectCanvas(private val statusRect: Pair<DpOffset, (DrawScope) -> Unit>?) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        statusRect?.let {
            // Draw the block shifted to its offset, then restore the transform.
            val localStart = with(scope) { it.first.toOffset() }
            scope.drawContext.transform.translate(left = localStart.x, top = localStart.y)
            it.second(scope)
            // Undoing the translation by the same amount keeps any later drawing in this scope
            // unshifted.
            scope.drawContext.transform.translate(left = -localStart.x, top = -localStart.y)
        }
    }
}
