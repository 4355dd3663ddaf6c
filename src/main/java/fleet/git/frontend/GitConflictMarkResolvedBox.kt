/*
 * Wraps the mark-as-resolved popup as a function over BoxScope, so a box can draw it by invoking
 * this object with its own scope.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.Dp

import fleet.kernel.plugins.PluginScope

/** Box content showing the "mark as resolved" popup. */
internal class GitConflictPopupContent(
  private val pluginScope: PluginScope,
  private val popup: GitConflictMarkResolvedPopup,
  private val conflictDiff: GitConflictDiffEntity,
  private val editorOffset: Dp,
) : Function1<BoxScope, Unit> {
  override fun invoke(box: BoxScope) {
    // MarkAsResolvedPopup is called as an extension on the received box scope, with the four
    // stored constructor values passed straight through.
    box.MarkAsResolvedPopup(
  pluginScope = pluginScope,
  popup = popup,
  conflictDiff = conflictDiff,
  editorOffset = editorOffset,
)

  }
}
