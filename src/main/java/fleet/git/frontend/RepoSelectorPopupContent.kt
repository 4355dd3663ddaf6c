/*
 * Builds the repository selector popup body as one column whose contents come from
 * RepoSelectorPopupColumnContent, given the same plugin scope and confirm callback.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth

import com.jetbrains.rhizomedb.ChangeScope

import fleet.kernel.plugins.PluginScope

import noria.NoriaContext

internal class RepoSelectorPopupContent(
  private val pluginScope: PluginScope,
  private val onConfirm: (ChangeScope, RepositoryEntity) -> Unit
) : (NoriaContext) -> Unit {
  override fun invoke(scope: NoriaContext) {
    // Applies filter popup styling at full width, with scrolling enabled for content taller than
    // the popup.
    scope.Column(
      modifier = scope.filterPopupStyleModifier().fillMaxWidth(),
      scrollable = true,
      content = RepoSelectorPopupColumnContent(pluginScope, onConfirm)
    )
  }
}
