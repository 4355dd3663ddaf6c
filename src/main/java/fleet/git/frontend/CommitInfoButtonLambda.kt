/*
 * Draws a small ghost-style button with the configure icon. Its popup opens to the right and lays
 * out top to bottom, and it shows the group-by menu built from the same settings and plugin scope.
 */
package fleet.git.frontend

import fleet.compose.theme.components.tinyGhostButtonStyle
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.components.PopupDirection
import noria.ui.components.PopupPlace
import noria.ui.components.PopupPosition
import noria.ui.components.iconPopupButton

internal class CommitInfoSettingsButton(
    private val settings: GitCommitListSettingsEntity,
    private val pluginScope: PluginScope
) : Function1<NoriaContext, Unit> {
    override fun invoke(context: NoriaContext) {
        context.iconPopupButton(
            icon = IconKeys.configure,
            style = context.tinyGhostButtonStyle(),
            popupPosition = PopupPosition(preferredPlace = PopupPlace.Right, direction = PopupDirection.TopToBottom),
            popupContent = Runtime.closure(arrayOf<Any?>(settings, pluginScope), GroupByMenuLambda(settings, pluginScope))
        )
    }
}
