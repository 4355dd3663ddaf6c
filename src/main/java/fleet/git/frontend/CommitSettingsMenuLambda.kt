/*
 * Holds the popup content of the commit settings button: it builds entries from the plugin scope,
 * repositories and settings with changesViewSettingsList and shows them as a Menu.
 */
package fleet.git.frontend

import fleet.compose.theme.components.Menu
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Runtime

internal class CommitSettingsMenuLambda(
  private val pluginScope: PluginScope,
  private val repositories: Set<RepositoryEntity>,
  private val settings: ChangesViewSettingsEntity,
) : Function1<NoriaContext, Unit> {
  override operator fun invoke(context: NoriaContext) {
    Runtime.enterScope(context, 89)
    // The scopes nest: this inner one covers only building the list, and the outer one also covers
    // the Menu.
    Runtime.enterScope(context, 88)
    val settingsList = context.changesViewSettingsList(pluginScope, repositories, settings)
    Runtime.exitScope(context)
    context.Menu(
      settingsList
    )
    Runtime.exitScope(context)
  }
}
