/*
 * Lays out the commit info column as a header row with commit details and a settings button, an 8
 * dp gap, then a vertically scrolling area for subject and body. Each constructor argument is
 * passed unchanged to the child blocks, and the expansion pair goes only to the scrolling part.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.git.protocol.VcsCommitMeta
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.scroll
import noria.ui.core.ScrollDirection

class CommitInfoColumnContent(private val commit: GitCommitEntity, private val meta: VcsCommitMeta, private val settings: GitCommitListSettingsEntity, private val pluginScope: PluginScope, private val expanded: Boolean, private val expandedState: StateCell<Boolean>) : (ColumnScope) -> Unit {

  override fun invoke(columnScope: ColumnScope) {
    val context = columnScope as NoriaContext
    context.Row { CommitInfoRowContent(commit, meta, settings, pluginScope)(this) }

    context.Spacer(Modifier.height(8.dp))
    // Only this area scrolls, so the header row stays in view while a long body is scrolled.
    context.scroll(ScrollDirection.VERTICAL) { CommitInfoScrollContent(expanded, expandedState, meta)(this) }
  }
}
