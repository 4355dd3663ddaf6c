/*
 * Renders syncView for one changes tab inside a single scope, passing the captured plugin scope,
 * tab and sync lists through unchanged.
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Runtime

internal class SyncViewLambda(
  private val pluginScope: PluginScope,
  private val tab: GitChangesTabEntity,
  private val syncLists: GitSyncListsEntity,
) : Function1<NoriaContext, Unit> {
  override operator fun invoke(context: NoriaContext) {
    Runtime.enterScope(context, 74)
    context.syncView(
      pluginScope,
      tab,
      syncLists
    )
    Runtime.exitScope(context)
  }
}
