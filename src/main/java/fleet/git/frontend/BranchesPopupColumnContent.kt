/*
 * Function object that fills a column with the Git branches popup for the widget's discovery
 * results.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope

import fleet.kernel.plugins.PluginScope

internal class BranchesPopupColumnContent(private val pluginScope: PluginScope, private val widget: GitHeaderWidget) : (ColumnScope) -> Unit {
    override fun invoke(column: ColumnScope) {
        column.GitBranchesPopup(pluginScope, widget.discoveryResults)
    }
}
