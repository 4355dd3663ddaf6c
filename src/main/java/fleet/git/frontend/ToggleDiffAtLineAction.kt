/*
 * Handles a gutter-marker click by launching an async change in the plugin scope that toggles the
 * diff at the given line. The line number is narrowed to Int, and the revertible flag is passed
 * through. A null diff makes the change do nothing.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.toggleDiffAtLine
import fleet.kernel.plugins.PluginScope

private class ToggleDiffAtLineAction(
  private val pluginScope: PluginScope,
  private val diff: DocumentDiff?,
  private val editorEntity: EditorEntity,
  private val lineNumber: Long,
  private val revertible: Boolean,
) : () -> Unit {
  override fun invoke() {
    pluginScope.changeAsync {
      diff?.let {
        toggleDiffAtLine(it, editorEntity, lineNumber.toInt(), clickedOnGutterMarker = true, revertible = revertible)
      }
    }
  }
}
