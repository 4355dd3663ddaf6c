/*
 * Renders the "Resolve Conflicts…" action row inside its own Runtime scope; the click handler
 * turns it into navigation to the repository's changes tab.
 */
package fleet.git.frontend

import fleet.compose.theme.components.actionItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object ResolveConflictsItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    Runtime.enterScope(context, 0x24)
    actionItemCell(context, opts, "Resolve Conflicts…")
    Runtime.exitScope(context)
  }
}
