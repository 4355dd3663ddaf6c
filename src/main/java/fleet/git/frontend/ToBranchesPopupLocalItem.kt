package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import noria.model.ActionContext

internal object ToBranchesPopupLocalItem : (noria.NoriaContext, fleet.kernel.plugins.PluginScope, ActionContext, RepositoryEntity, fleet.git.protocol.VcsBranch) -> kotlin.collections.List<MenuItem> {
  override fun invoke(context: noria.NoriaContext, pluginScope: fleet.kernel.plugins.PluginScope, actionContext: ActionContext, repository: RepositoryEntity, branch: fleet.git.protocol.VcsBranch): kotlin.collections.List<MenuItem> {
    noria.impl.Runtime.enterScope(context, 65)
    // Builds the local branch action menu inside its own scope; the scope is closed before the
    // list is returned.
    val result = context.buildLocalBranchActionsMenu(pluginScope, actionContext, repository, branch)
    noria.impl.Runtime.exitScope(context)
    return result
  }
}
