package fleet.git.frontend

import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import noria.model.ActionContext

/**
 * Renders a menu whose items the builder makes from the current action context.
 */
internal class BranchItemCellMenuBody(
  private val context: noria.NoriaContext,
  private val builder: (ActionContext) -> kotlin.collections.List<MenuItem>,
  private val actionContextCollector: ActionContextCollector
) : () -> kotlin.Unit {
  override fun invoke(): kotlin.Unit {
    noria.impl.Runtime.enterScope(context, 49)
    // The action context is collected at each invoke, so the menu items reflect the context at
    // render time.
    Menu(context, builder(actionContextCollector.collectActionContext()))
    noria.impl.Runtime.exitScope(context)
  }
}
