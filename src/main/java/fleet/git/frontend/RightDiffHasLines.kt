/*
 * Returns true when the right fragment of the pair spans at least one line.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragment

internal object RightDiffHasLines : (Pair<DiffFragment, DiffFragment>) -> Boolean {
  override fun invoke(pair: Pair<DiffFragment, DiffFragment>): Boolean {
    return pair.component2().lineCount > 0
  }
}
