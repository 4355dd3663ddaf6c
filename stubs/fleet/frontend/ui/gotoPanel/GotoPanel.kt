// Stand-in for the host's fleet.frontend.ui.gotoPanel package: providers of goto-panel entries the
// plugin registers by id, and opening the panel with some of them (recorded for the host to show).
package fleet.frontend.ui.gotoPanel

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.PluginScope
import noria.model.ActionContext
import java.util.Collections

/** Makes the entries of a goto panel; identified by an [ID]. */
interface GotoProviderFactory {
  data class ID(val id: String)
}

/** A registered factory (recorded under "gotoProviderFactory"). */
class GotoProviderRegistration(val id: GotoProviderFactory.ID, val factory: GotoProviderFactory)

fun ContributionScope.gotoProviderFactory(id: GotoProviderFactory.ID, factory: GotoProviderFactory) {
  register("gotoProviderFactory", GotoProviderRegistration(id, factory))
}

fun registeredGotoProviderFactory(id: GotoProviderFactory.ID): GotoProviderFactory? =
  Contributions.of<GotoProviderRegistration>("gotoProviderFactory").lastOrNull { it.id == id }?.factory

/** A goto panel the plugin asked to open: its providers and the context it was opened in. */
class GotoPanelRequest(val providers: List<GotoProviderFactory>, val pluginScope: PluginScope, val actionContext: ActionContext)

/** Goto panels opened so far, oldest first; the host shows the last one. */
val gotoPanelRequests: MutableList<GotoPanelRequest> = Collections.synchronizedList(ArrayList())

/** Opens the goto panel with the providers registered under [providerIds]. */
fun performGotoPanelAction(providerIds: List<GotoProviderFactory.ID>, pluginScope: PluginScope, actionContext: ActionContext) {
  gotoPanelRequests.add(GotoPanelRequest(providerIds.mapNotNull(::registeredGotoProviderFactory), pluginScope, actionContext))
}
