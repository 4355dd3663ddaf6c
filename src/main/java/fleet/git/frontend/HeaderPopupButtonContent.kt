/*
 * Supplies the body of the header popup: a top-padded column holding the branches popup. It is
 * rendered only when the widget has discovery results, so an empty widget opens nothing.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.kernel.plugins.PluginScope

import noria.NoriaContext

internal class HeaderPopupButtonContent(private val widget: GitHeaderWidget, private val pluginScope: PluginScope) : (NoriaContext) -> Unit {
    override fun invoke(context: NoriaContext) {
        if (widget.discoveryResults.isNotEmpty()) {
            context.Column(modifier = Modifier.padding(top = 4.dp), content = BranchesPopupColumnContent(pluginScope, widget))
        }
    }
}
