package fleet.git.frontend

import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType

/**
 * Calculates [DiffFragmentType] from fragments pair of Head and Staged diff.
 * If the fragment types differ, then the fragment is 'Modified'.
 * If the types are the same and the content is the same, then the fragment is unchanged.
 * Otherwise, the fragment is 'Modified'
 */
internal object HeadStagedFragmentsTypeMapper : (Pair<DiffFragment, DiffFragment>) -> Pair<Long, DiffFragmentType> {
  /**
   * The result is keyed by the first fragment's id, so the head-side fragment identifies the
   * entry. Matching types with different text still count as modified.
   */
  override fun invoke(pair: Pair<DiffFragment, DiffFragment>): Pair<Long, DiffFragmentType> {
    val (firstFragment, secondFragment) = pair
    val fragmentType = if (firstFragment.type != secondFragment.type) {
      DiffFragmentType.MODIFIED
    } else if (firstFragment.fragmentText == secondFragment.fragmentText) {
      DiffFragmentType.UNCHANGED
    } else {
      DiffFragmentType.MODIFIED
    }
    // The second fragment's id is dropped. Callers must pair fragments whose first ids are unique.
    return firstFragment.id to fragmentType
  }
}
