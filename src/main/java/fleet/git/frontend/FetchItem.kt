/*
 * Renders the plain "Fetch" action row inside its own Runtime scope; the click is handled by the
 * popup's click handler.
 */
package fleet.git.frontend

import fleet.compose.theme.components.actionItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object FetchItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, opts: ListItemOpts) {
    Runtime.enterScope(context, 0x25)
    actionItemCell(context, opts, "Fetch")
    Runtime.exitScope(context)
  }
}
