/*
 * Builds the menu items for a remote branch by delegating to buildRemoteBranchActionsMenu inside a
 * runtime scope.
 */
package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import fleet.git.protocol.VcsBranch
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ActionContext

internal object ToBranchesPopupRemoteItem : (NoriaContext, PluginScope, ActionContext, RepositoryEntity, VcsBranch) -> List<MenuItem> {
  override fun invoke(context: NoriaContext, pluginScope: PluginScope, actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch): List<MenuItem> {
    Runtime.enterScope(context, 66)
    // The result is stored first so that exitScope runs before returning.
    val result = context.buildRemoteBranchActionsMenu(pluginScope, actionContext, repository, branch)
    Runtime.exitScope(context)
    return result
  }
}
