/*
 * Stacks the commit subject and body in a Column by running CommitInfoColumnBody there, with the
 * flag, state cell and metadata passed straight through.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column

import fleet.git.protocol.VcsCommitMeta

import noria.NoriaContext
import noria.StateCell

class CommitInfoSelectionContent(private val expanded: Boolean, private val expandedState: StateCell<Boolean>, private val meta: VcsCommitMeta) : (NoriaContext) -> Unit {

  override fun invoke(container: NoriaContext) {
    container.Column { CommitInfoColumnBody(expanded, expandedState, meta)(this) }
  }
}
