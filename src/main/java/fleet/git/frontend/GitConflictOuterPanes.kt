/*
 * Fills the outer split: the left editor pane goes in the first part, and a nested
 * GitConflictMiddleRightPane, which draws its own inner split, goes in the second. Control flows
 * from the outer split to this object, then to the inner split, then to
 * GitConflictMiddleRightPanes. The left pane shares hscrolls, focusedElement and resultFocusState
 * with the panes nested below. middleRightSplitState is only carried through to the inner split.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.SplitPartScrollState
import fleet.kernel.plugins.PluginScope

import noria.StateCell
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.split.SplitContext
import noria.ui.components.split.SplitModel
import noria.ui.components.split.SplitState

/** Fills the outer split with the left pane and the nested middle/right split. */
internal class GitConflictOuterPanes(
  private val editorOffset: Dp,
  private val left: DiffSideEditor,
  private val hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  private val focusedElement: StateCell<DeltasViewFocusState>,
  private val sidePadding: Dp,
  private val pluginScope: PluginScope,
  private val conflictDiff: GitConflictDiffEntity,
  private val stickyButtonsModifier: Modifier,
  private val deltaPlaqueHeight: Dp,
  private val resultFocusState: StateCell<ResultEditorFocus>,
  private val middleRightSplitState: StateCell<SplitState>,
  private val middle: DiffSideEditor,
  private val interlineHostKey: InterlineHostKey,
  private val right: DiffSideEditor,
) : Function2<SplitContext, SplitModel, Unit> {
  /**
   * As in the inner filler, the SplitModel parameter is unused.
   */
  override fun invoke(split: SplitContext, model: SplitModel) {
    // The left pane takes the same argument layout as the right pane: receiver, offset, editor,
    // then shared scroll and focus state.
    split.first {
  GitConflictLeftPane(this, editorOffset, left, hscrolls, focusedElement, sidePadding, pluginScope, conflictDiff, stickyButtonsModifier, deltaPlaqueHeight, resultFocusState)
}

// No editor is drawn directly in the second part. The receiver here is passed as the NoriaContext
// to the nested split, so the middle and right panes divide this part between them.
split.second {
  GitConflictMiddleRightPane(deltaPlaqueHeight, middleRightSplitState, editorOffset, middle, hscrolls, focusedElement, interlineHostKey, resultFocusState, conflictDiff, stickyButtonsModifier, pluginScope, right, sidePadding, )(this)
}

  }
}
