package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import fleet.kernel.plugins.PluginScope
import noria.ui.withModifier

/**
 * Row content for the history tab filters: a fixed-height slot first, then the repository selector
 * sized to the same FilterHeight.
 */
internal class FiltersRowContent(
  private val ps: PluginScope,
  private val list: GitCommitListEntity,
  private val filters: GitHistoryTabFiltersStateEntity,
) : (RowScope) -> Unit {
  override fun invoke(theRow: RowScope) {
    theRow.withModifier(Modifier.height(FilterHeight)) { }
    theRow.repoSelector(ps, list.repository.getWorktree(), FilterHeight, RepoSelectorContent(list, filters))
  }
}
