package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import noria.model.ActionContext

internal object ToBranchesPopupRemoteItem : (noria.NoriaContext, fleet.kernel.plugins.PluginScope, ActionContext, RepositoryEntity, fleet.git.protocol.VcsBranch) -> kotlin.collections.List<MenuItem> {
  override fun invoke(thisBranchItem: noria.NoriaContext, p: fleet.kernel.plugins.PluginScope, ac: ActionContext, repo: RepositoryEntity, branch: fleet.git.protocol.VcsBranch): kotlin.collections.List<MenuItem> {
    noria.impl.Runtime.enterScope(thisBranchItem, 66)
    // Builds the remote branch action menu inside its own scope; the scope is closed before the
    // list is returned.
    val result = thisBranchItem.buildRemoteBranchActionsMenu(p, ac, repo, branch)
    noria.impl.Runtime.exitScope(thisBranchItem)
    return result
  }
}
