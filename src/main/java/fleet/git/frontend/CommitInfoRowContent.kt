/*
 * Fills the commit info header row with the commit block, a 4 dp gap, then the settings button
 * wrapped in a mouse blocker.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.git.protocol.VcsCommitMeta
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.ui.withModifier
import noria.ui.components.mouseBlocker

class CommitInfoRowContent(private val commit: GitCommitEntity, private val meta: VcsCommitMeta, private val settings: GitCommitListSettingsEntity, private val pluginScope: PluginScope) : (RowScope) -> Unit {

  override fun invoke(rowScope: RowScope) {
    val context = rowScope as NoriaContext
    // Modifier.weight is only reachable inside RowScope, hence with(rowScope); weight 1f gives the
    // block all width left after the gap and button.
    context.withModifier(with(rowScope) { Modifier.weight(1f) }, CommitInfoRowBlock(commit, meta))

    context.Spacer(Modifier.width(4.dp))
    context.mouseBlocker(CommitInfoSettingsButton(settings, pluginScope))
  }
}
