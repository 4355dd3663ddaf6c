/*
 * Accepts a diff fragment only while its exclusive end offset is at or before the visible line's
 * layout end; with layout.to = 40, an end of 40 passes and 41 fails.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragment
import fleet.frontend.ui.editor.GutterExtender.VisibleLine

internal class FragmentWithinVisibleLine(private val visibleLine: VisibleLine) : (DiffFragment) -> Boolean {
    override fun invoke(fragment: DiffFragment): Boolean = fragment.endOffsetExcluding <= visibleLine.layout.to
}
