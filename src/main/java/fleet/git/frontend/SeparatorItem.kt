package fleet.git.frontend

import fleet.compose.theme.components.separatorItemCell
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.list.ListItemOpts

internal object SeparatorItem : (NoriaContext, ListItemOpts) -> Unit {
  override fun invoke(__context: NoriaContext, __opts: ListItemOpts) {
    // Scope key 0x22; the object holds no state, so every separator renders the same.
    Runtime.enterScope(__context, 0x22)
    separatorItemCell(__context)
    Runtime.exitScope(__context)
  }
}
