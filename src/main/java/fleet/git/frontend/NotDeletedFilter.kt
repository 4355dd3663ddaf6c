/*
 * Predicate keeping every diff fragment except those of deleted type.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType

internal val NotDeletedFilter: (DiffFragment) -> Boolean = { it.type != DiffFragmentType.DELETED }
