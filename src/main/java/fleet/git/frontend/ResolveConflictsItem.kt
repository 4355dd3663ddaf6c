package fleet.git.frontend

import fleet.compose.theme.components.actionItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object ResolveConflictsItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(__context: NoriaContext, __opts: ListItemOpts) {
    // Scope key 0x24; the cell is always enabled, with no lock check.
    Runtime.enterScope(__context, 0x24)
    actionItemCell(__context, __opts, "Resolve Conflicts…")
    Runtime.exitScope(__context)
  }
}
