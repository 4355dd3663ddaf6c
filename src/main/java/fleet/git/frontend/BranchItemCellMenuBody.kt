/*
 * Shows a menu whose items come from the builder, called on each invocation with the action
 * context collected at that moment rather than when the body was constructed.
 */
package fleet.git.frontend

import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.ActionContext

internal class BranchItemCellMenuBody(
  private val context: NoriaContext,
  private val builder: (ActionContext) -> List<MenuItem>,
  private val actionContextCollector: ActionContextCollector
) : () -> Unit {
  override fun invoke(): Unit {
    Runtime.enterScope(context, 49)
    Menu(context, builder(actionContextCollector.collectActionContext()))
    Runtime.exitScope(context)
  }
}
