/*
 * Builds the header row of the git diff view: a Row with plaque styling on the island background,
 * 4 dp gaps and vertically centred children, whose contents come from GitDiffRowContent.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.frontend.DeltaPlaqueModifier
import fleet.kernel.plugins.PluginScope

import kotlin.jvm.internal.Ref

/**
 * The counters are Ref.IntRef boxes, so the row reads their element values when it is drawn, not
 * when this object is built.
 */
internal class ContentForGitDiffChanges(
  private val pluginScope: PluginScope,
  private val changes: List<FileStatusEntity>,
  private val staged: Ref.IntRef,
  private val count: Ref.IntRef,
  private val conflicts: Ref.IntRef,
) : (BoxScope) -> Unit {
  override fun invoke(scope: BoxScope) {
    with(scope) {
      // GitDiffRowContent takes staged and count before changes, unlike this class's order, and
      // the arguments are passed by position in that order.
      Row(
        modifier = DeltaPlaqueModifier(ThemeKeys.IslandBackground),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = GitDiffRowContent(pluginScope, staged, count, changes, conflicts)
      )
    }
  }
}
