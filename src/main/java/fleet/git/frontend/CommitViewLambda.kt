/*
 * Renders commitView for the given tab and plugin scope, with ChangesViewSettingsEntity.single()
 * as the settings, looked up again on each invocation.
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Runtime

internal class CommitViewLambda(
  private val pluginScope: PluginScope,
  private val tab: GitChangesTabEntity,
) : Function1<NoriaContext, Unit> {
  override operator fun invoke(context: NoriaContext) {
    Runtime.enterScope(context, 73)
    context.commitView(
      pluginScope,
      tab,
      ChangesViewSettingsEntity.single()
    )
    Runtime.exitScope(context)
  }
}
