/*
 * Draws the author filter as a popup button in a box scope. Its label is the current author
 * filter's presentation, and clicking it opens a popup built by AuthorFilterPopupContent.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import fleet.kernel.plugins.PluginScope

internal class AuthorFilterButtonContent(
  private val list: GitCommitListEntity,
  private val pluginScope: PluginScope,
  private val filtersState: FiltersState,
) : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    // Shown as default (dimmed) only while the filter is GitAuthorFilter.All.
    box.filterPopupButton(text = list.authorFilter.presentation(), default = list.authorFilter is GitAuthorFilter.All,
                        popupBuilder = AuthorFilterPopupContent(pluginScope, list, filtersState))
  }
}
