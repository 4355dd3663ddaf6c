package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import fleet.kernel.plugins.PluginScope

/**
 * Button content for the author filter; opens AuthorFilterPopupContent.
 */
internal class AuthorFilterButtonContent(
  private val list: GitCommitListEntity,
  private val ps: PluginScope,
  private val filtersState: FiltersState,
) : (BoxScope) -> Unit {
  override fun invoke(b: BoxScope) {
    // Active only while the filter is GitAuthorFilter.All.
    b.filterPopupButton(current = list.authorFilter.presentation(), active = list.authorFilter is GitAuthorFilter.All,
                        content = AuthorFilterPopupContent(ps, list, filtersState))
  }
}
