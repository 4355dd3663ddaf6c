package fleet.git.frontend

import fleet.diff.frontend.DeltasViewFocusState
import fleet.frontend.ui.editor.EditorStatusBarData
import fleet.frontend.ui.editor.plainEditorGlobalStatusBarData

import noria.NoriaContext

/**
 * Assumes focus is on a delta; any other focus state makes the cast throw ClassCastException.
 */
internal class GitDiffStatusBarDataCell(
  private val focused: DeltasViewFocusState,
) : (NoriaContext) -> EditorStatusBarData {
  /**
   * The context parameter is unused; status data depends only on the focused delta's address.
   */
  override fun invoke(rememberCell: NoriaContext): EditorStatusBarData =
    plainEditorGlobalStatusBarData((focused as DeltasViewFocusState.Delta).address)
}
