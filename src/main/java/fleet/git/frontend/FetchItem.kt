package fleet.git.frontend

import fleet.compose.theme.components.actionItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object FetchItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(__context: NoriaContext, __opts: ListItemOpts) {
    // Scope key 0x25; the click runs the fetch action through GitBranchesMenuClickHandler.
    Runtime.enterScope(__context, 0x25)
    actionItemCell(__context, __opts, "Fetch")
    Runtime.exitScope(__context)
  }
}
