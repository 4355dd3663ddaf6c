/*
 * Draws one delta's plaque row: a checkbox with state derived from the file status, then the file
 * name with its icon. plaqueContent builds a PlaqueRowContent and invokes it on the receiver row
 * right away. A null file status leaves the checkbox with no state, disabled and with an empty
 * change list.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope

import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.FileWithIcon
import fleet.kernel.plugins.PluginScope

import kotlin.collections.listOfNotNull

private class PlaqueRowContent(private val pluginScope: PluginScope,
                               private val fileStatus: FileStatusEntity?,
                               private val colors: DeltaPlaqueTextColors,
                               private val delta: GitDelta,
                               private val conflictsCount: Int) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    with(row) {
      MaybeCheckbox(
        pluginScope = pluginScope,
        // no checkbox state while there are conflicts
        state = fileStatus?.toCheckboxState()?.takeIf { conflictsCount == 0 },
        enabled = fileStatus?.repo?.let { repo -> !repo.locked } ?: false,
        changes = listOfNotNull(fileStatus)
      )
      // Busy files get the secondary text colour; a null status counts as not busy, so it keeps
      // the primary colour.
      val primaryTextColor = if (fileStatus?.busy == true) colors.secondaryText else colors.primaryText
      FileWithIcon(
        delta = delta,
        worktree = delta.repository.worktree,
        colors = colors.copy(primaryText = primaryTextColor)
      )
    }
  }
}

/**
 * The plaque of one delta in the git diff view, drawn into the row it is called in.
 */
internal fun RowScope.plaqueContent(pluginScope: PluginScope,
                                    fileStatus: FileStatusEntity?,
                                    conflictsCount: Int,
                                    colors: DeltaPlaqueTextColors,
                                    delta: GitDelta) {
  PlaqueRowContent(pluginScope, fileStatus, colors, delta, conflictsCount).invoke(this)
}
