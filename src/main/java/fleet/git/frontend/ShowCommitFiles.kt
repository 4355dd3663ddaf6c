/*
 * Opens the commit tab for a commit, focused on the first changed item's file, or on the
 * repository worktree when the list is empty. Nothing happens when the commit is null.
 */
package fleet.git.frontend

import fleet.diff.frontend.ChangedItem
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity

internal suspend fun showCommitFiles(preview: Boolean, parent: LayoutEntity?, window: WindowEntity?, commit: GitCommitEntity?, items: List<ChangedItem>) {
    // Debounce is the opposite of preview, so only non-preview opens are debounced.
    val opts = ShowOpts(
        preview = preview, debounce = !preview, parent = parent, window = window
    )
    // The `?: return` on commit exits before showCommitTab is called.
    showCommitTab(
        commit = commit ?: return,
        fileAddress = items.firstOrNull()?.fileAddress ?: commit.repository.worktree,
        opts = opts
    )
}
