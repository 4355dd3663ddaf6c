/*
 * Implements the Cancel click as a handler object that queues deletion of the dialog entity
 * asynchronously through the plugin scope, ignoring the handler scope it receives.
 */
package fleet.git.frontend

import fleet.frontend.layout.DialogEntity
import fleet.kernel.plugins.PluginScope
import noria.ui.events.HandlerScope

internal class CancelDialogAction(
  private val pluginScope: PluginScope,
  private val dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
) : Function1<HandlerScope, Unit> {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.changeAsync(DialogDeleteChange(dialog))
  }
}
