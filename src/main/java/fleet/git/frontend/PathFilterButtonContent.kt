package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import fleet.kernel.plugins.PluginScope

/**
 * Button content for the path filter; opens PathFilterPopupContent.
 */
internal class PathFilterButtonContent(
  private val list: GitCommitListEntity,
  private val pluginScope: PluginScope,
  private val filtersState: FiltersState,
) : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    val worktree = list.repository.getWorktree()
    // Shown as default (dimmed) only while the filter is GitPathFilter.All; the label is shortened relative to the
    // worktree.
    box.filterPopupButton(text = list.pathFilter.shortName(worktree), default = list.pathFilter is GitPathFilter.All,
                        popupBuilder = PathFilterPopupContent(pluginScope, list, filtersState))
  }
}
