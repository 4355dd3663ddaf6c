package fleet.git.frontend

import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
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
  override fun invoke(context: NoriaContext): EditorStatusBarData =
    plainEditorGlobalStatusBarData((focused as DeltasViewFocusState.Delta).address)
}

/**
 * Status bar data of the focused delta.
 */
internal fun NoriaContext.statusBarData(focused: DeltasViewFocusState.Delta): EditorStatusBarData =
  GitDiffStatusBarDataCell(focused).invoke(this)

/**
 * Status bar data of a focused editor: the address of its document's file, if it has one.
 */
internal fun statusBarData(editor: EditorEntity): EditorStatusBarData =
  EditorStatusBarData(editor.document.documentFileEntity?.fileAddress)
