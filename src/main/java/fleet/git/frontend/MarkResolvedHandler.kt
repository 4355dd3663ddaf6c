/*
 * Handles a UI event by starting a saga, keyed to one file status, that marks that file as
 * resolved.
 */
package fleet.git.frontend

import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope

import noria.ui.events.HandlerScope

internal class MarkResolvedHandler(private val pluginScope: PluginScope, private val fileStatus: FileStatusEntity) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga(fileStatus) { MarkResolvedSaga(fileStatus)(this) }
  }
}
