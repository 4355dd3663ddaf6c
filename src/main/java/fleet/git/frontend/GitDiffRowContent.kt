/*
 * Fills the header row with a checkbox for all listed changes and an "x/y files" counter, and both
 * read the shared counters at draw time.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.kernel.plugins.PluginScope

import kotlin.jvm.internal.Ref

internal class GitDiffRowContent(
  private val pluginScope: PluginScope,
  private val staged: Ref.IntRef,
  private val count: Ref.IntRef,
  private val changes: List<FileStatusEntity>,
  private val conflicts: Ref.IntRef,
) : (RowScope) -> Unit {
  override fun invoke(scope: RowScope) {

    // While conflicts remain, the counter shows the files without conflicts instead of the staged ones
    fun counter(count: Ref.IntRef, staged: Ref.IntRef, conflicts: Ref.IntRef): String = when {
      // Example: count 5 with 2 conflicts gives "3/5". With no conflicts and 4 staged, it gives
      // "4/5".
      conflicts.element > 0 -> {
        val resolved = count.element - conflicts.element
        "$resolved/${count.element}"
      }
      else -> {
        "${staged.element}/${count.element}"
      }
    }

    with(scope) {
      // The checkbox is enabled only when no listed change belongs to a locked repository, and for
      // an empty list all() yields true.
      MaybeCheckbox(
        pluginScope,
        // no checkbox state while conflicts remain
        staged.element.let { staged ->
          when {
            // Example with count 5: 0 staged gives Unchecked, 5 gives Checked, and 2 gives
            // Partial.
            staged == 0 -> CheckboxState.Unchecked
            staged == count.element -> CheckboxState.Checked
            else -> CheckboxState.Partial
          }
        }.takeIf { conflicts.element == 0 },
        changes.all { !it.repo.locked },
        changes,
      )
      UiText(
        text = "${counter(count, staged, conflicts)} files",
        color = theme[ThemeKeys.TextPrimary]
      )
    }
  }
}
