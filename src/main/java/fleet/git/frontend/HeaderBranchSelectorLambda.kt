/*
 * Wraps branchSelector as a function of a Noria context and boolean state cell, which it ignores.
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell

class HeaderBranchSelectorLambda(private val pluginScope: PluginScope) : (NoriaContext, StateCell<Boolean>) -> Unit {
  override fun invoke(context: NoriaContext, it: StateCell<Boolean>) {
    context.branchSelector(pluginScope)
  }
}
