/*
 * Shows a menu with a "Group by" header and one "Directory" item. The item shows a checkmark when
 * byDirectory is set, and choosing it runs groupByToggleAction while leaving the popup open.
 */
package fleet.git.frontend

import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

internal class GroupByMenuLambda(
    private val settings: GitCommitListSettingsEntity,
    private val pluginScope: PluginScope
) : Function1<NoriaContext, Unit> {
    override fun invoke(context: NoriaContext) {
        // Icon space is reserved even with no checkmark, so the label stays in place when the
        // option is toggled.
        context.Menu(
            listOf(
                MenuItem.Header("Group by"),
                MenuItem.Action(
                    "Directory",
                    icon = if (settings.groupBySettings.byDirectory) IconKeys.checkmark else null,
                    reserveIconSpace = true,
                    closePopupOnAction = false,
                    action = groupByToggleAction(pluginScope, settings)
                )
            )
        )
    }
}
