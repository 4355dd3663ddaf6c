/*
 * Wraps the scrolling subject and body in a NoriaSelectionContainer so their text can be selected,
 * passing the expansion flag, state and metadata on unchanged.
 */
package fleet.git.frontend

import fleet.compose.foundation.text.selection.NoriaSelectionContainer
import fleet.git.protocol.VcsCommitMeta

import noria.NoriaContext
import noria.StateCell

class CommitInfoScrollContent(private val expanded: Boolean, private val expandedState: StateCell<Boolean>, private val meta: VcsCommitMeta) : (NoriaContext) -> Unit {

  override fun invoke(scrollScope: NoriaContext) {
    scrollScope.NoriaSelectionContainer { CommitInfoSelectionContent(expanded, expandedState, meta)(this) }
  }
}
