package fleet.git.frontend

import fleet.git.protocol.Oid
import kotlinx.collections.immutable.persistentHashSetOf
import noria.ui.components.list.ListState

internal class CommitListInitialState(
  private val selection: Oid?,
) : NoriaFunction0<ListState<Oid>> {
  /**
   * Builds the list state from an optional preselected commit.
   */
  override fun invoke(): ListState<Oid> {
    val selectedId = selection
    // seed next "selection" set with current "selection" item if there is one
    val selection = selection?.let { persistentHashSetOf(it) } ?: persistentHashSetOf()
    // With no selection both the selected id and the set are empty.
    return ListState(selectedId, selection)
  }
}
