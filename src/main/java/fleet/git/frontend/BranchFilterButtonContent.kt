package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import fleet.kernel.plugins.PluginScope

/**
 * Button content for the branch filter; opens BranchFilterPopupContent.
 */
internal class BranchFilterButtonContent(
  private val list: GitCommitListEntity,
  private val pluginScope: PluginScope,
  private val filtersState: FiltersState,
) : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    // The button is shown as default (dimmed) only when the shown ref equals the repository head.
    val currentBranch = list.refOrHead()
    box.filterPopupButton(text = currentBranch.presentable(), default = currentBranch == list.repository.head,
                        popupBuilder = BranchFilterPopupContent(pluginScope, list, filtersState))
  }
}
