/*
 * Builds editor markup for the right fragment of a pair in right-side colours. The left fragment
 * is passed to fragmentMarkup as its only visible neighbour.
 */
package fleet.git.frontend

import andel.intervals.Interval
import fleet.diff.common.DiffFragment
import fleet.diff.frontend.fragmentMarkup
import fleet.diff.frontend.rightMarkupColors
import noria.model.components.editor.MarkupData

internal object RightDiffMarkupProvider : (Pair<DiffFragment, DiffFragment>) -> List<Interval<Long, MarkupData>> {
  override fun invoke(pair: Pair<DiffFragment, DiffFragment>): List<Interval<Long, MarkupData>> {
    val (leftFragment, rightFragment) = pair
    return fragmentMarkup(
      fragment = rightFragment,
      visibleNeighbours = listOf(leftFragment),
      markupColors = rightMarkupColors)
  }
}
