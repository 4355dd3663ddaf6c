/*
 * Popup builder that, when called with a NoriaContext, passes its stored plugin scope, commit list
 * and filter state to branchFilterPopup.
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

internal class BranchFilterPopupContent(
  private val pluginScope: PluginScope,
  private val list: GitCommitListEntity,
  private val filtersState: FiltersState,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.branchFilterPopup(pluginScope, list, filtersState)
  }
}
