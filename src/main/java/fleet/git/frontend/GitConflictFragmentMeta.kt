package fleet.git.frontend

import fleet.diff.common.ThreeSideDiffSide
import fleet.diff.frontend.MarkupColors

/**
 * What the conflict view knows of one fragment of the base diff: its colors before and after it is
 * resolved, the side that changed it ([ThreeSideDiffSide.BASE] when both did), whether ours and
 * theirs are equal, and whether it can be resolved without the user ("Accept Non-Conflicting").
 */
data class GitConflictFragmentMeta(
  val colors: MarkupColors,
  val resolvedColors: MarkupColors,
  val diffSide: ThreeSideDiffSide,
  val leftEqRight: Boolean,
  val resolvableByMergeSimpleChanges: Boolean,
) {
  /**
   * The view asks by this name; it is true exactly when Accept Non-Conflicting can resolve the
   * fragment without the user.
   */
  val autoResolvable: Boolean
    get() = resolvableByMergeSimpleChanges
}
