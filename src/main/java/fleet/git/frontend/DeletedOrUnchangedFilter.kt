/*
 * Predicate that keeps only deleted or unchanged diff fragments, rejecting others.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType

internal val DeletedOrUnchangedFilter: (DiffFragment) -> Boolean = { it.type in setOf(DiffFragmentType.DELETED, DiffFragmentType.UNCHANGED) }
