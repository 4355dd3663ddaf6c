// Stand-in for the host's fleet.frontend.ui.gotoPanel package: providers of goto-panel entries the
// plugin registers by id, and opening the panel with some of them (recorded for the host to show, with a
// view: a text input for the query and the entries the providers give for it).
package fleet.frontend.ui.gotoPanel

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.PluginScope
import noria.StateCell
import noria.View
import noria.model.ActionContext
import noria.node
import java.util.Collections

/** Makes the entries of a goto panel; identified by an [ID]. */
interface GotoProviderFactory {
  data class ID(val id: String)

  /** The entries for [query] (what the user typed) in the panel opened with [actionContext]. */
  fun items(actionContext: ActionContext, query: String): List<GotoItem> = emptyList()
}

/** An entry of a goto panel; choosing it closes the panel and runs [onChoose]. */
class GotoItem(val title: String, val onChoose: () -> Unit)

/** A registered factory (recorded under "gotoProviderFactory"). */
class GotoProviderRegistration(val id: GotoProviderFactory.ID, val factory: GotoProviderFactory)

fun ContributionScope.gotoProviderFactory(id: GotoProviderFactory.ID, factory: GotoProviderFactory) {
  register("gotoProviderFactory", GotoProviderRegistration(id, factory))
}

fun registeredGotoProviderFactory(id: GotoProviderFactory.ID): GotoProviderFactory? =
  Contributions.of<GotoProviderRegistration>("gotoProviderFactory").lastOrNull { it.id == id }?.factory

/** A goto panel the plugin asked to open: its providers and the context it was opened in. */
class GotoPanelRequest(val providers: List<GotoProviderFactory>, val pluginScope: PluginScope, val actionContext: ActionContext) {
  val query: StateCell<String> = StateCell("")
  val open: StateCell<Boolean> = StateCell(true)

  fun items(): List<GotoItem> = providers.flatMap { it.items(actionContext, query.value) }

  fun choose(item: GotoItem) {
    open.value = false
    item.onChoose()
  }

  /** The panel: typing sets the query, Enter chooses the first entry, a click the entry clicked. */
  val view: View = View("goto panel", actionContext) {
    node("textInput", value = query.value, onInput = { query.value = it }, onConfirm = { items().firstOrNull()?.let(::choose) })
    items().forEach { item -> node("listItem", text = item.title, onClick = { choose(item) }) }
  }
}

/** Goto panels opened so far, oldest first; the host shows the last one. */
val gotoPanelRequests: MutableList<GotoPanelRequest> = Collections.synchronizedList(ArrayList())

/** Opens the goto panel with the providers registered under [providerIds]. */
fun performGotoPanelAction(providerIds: List<GotoProviderFactory.ID>, pluginScope: PluginScope, actionContext: ActionContext) {
  gotoPanelRequests.add(GotoPanelRequest(providerIds.mapNotNull(::registeredGotoProviderFactory), pluginScope, actionContext))
}
