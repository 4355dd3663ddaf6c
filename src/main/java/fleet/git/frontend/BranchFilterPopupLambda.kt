/*
 * A database change that re-reads the chosen branch from the repository and installs it as the
 * commit list's branch filter through applyFilters with the given filter state. If the list or
 * repository entity no longer exists when the change runs, nothing is changed.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.git.protocol.VcsBranch

internal class BranchFilterPopupLambda(
    private val list: GitCommitListEntity,
    private val repository: RepositoryEntity,
    private val selectedBranch: VcsBranch?,
    private val filtersState: FiltersState
) : Function1<ChangeScope, Unit> {
    override fun invoke(changeScope: ChangeScope) {
        // Entities may have been removed before the change runs
        if (list.exists() && repository.exists()) {
            with(changeScope) {
                // The branch is looked up again by refname inside the change; a null selection
                // stays null, so the filter target is built without a branch.
                val branch = selectedBranch?.let { loadBranch(repository, it.refname) }
                applyFilters(
                    list = list,
                    filtersState = filtersState
                ) {
                    branchFilterTarget(
                        list = list,
                        selectedBranch = branch,
                        repository = repository
                    )
                }
            }
        }
    }
}
