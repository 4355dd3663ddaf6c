/*
 * Renders the repository selector as a filter popup button labelled with the selected repository's
 * name. Opening it builds RepoSelectorPopupContent with the same plugin scope and confirm
 * callback.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.FileAddress
import fleet.api.name
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext

internal class RepoSelectorBoxContent(
  private val selectedRepository: FileAddress,
  private val pluginScope: PluginScope,
  private val onConfirm: (ChangeScope, RepositoryEntity) -> Unit
) : (BoxScope) -> Unit {
  /**
   * The cast throws ClassCastException if the box scope is not a NoriaContext.
   */
  override fun invoke(boxScope: BoxScope) {
    (boxScope as NoriaContext).filterPopupButton(text = selectedRepository.name,
                                                 default = false,
                                                 popupBuilder = RepoSelectorPopupContent(pluginScope, onConfirm))
  }
}
