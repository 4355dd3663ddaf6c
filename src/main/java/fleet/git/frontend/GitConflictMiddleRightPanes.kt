/*
 * Fills a two-part split: GitConflictMiddlePane gets the first part with the middle editor, and
 * GitConflictRightPane gets the second part with the right editor. It is a function over
 * SplitContext and SplitModel, so a splitView content lambda can call it directly. Both panes
 * receive the same hscrolls triple and the same focusedElement and resultFocusState cells, which
 * lets them share scroll and focus state.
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

/** Fills the inner split with the middle (result) pane and the right pane. */
internal class GitConflictMiddleRightPanes(
  private val editorOffset: Dp,
  private val middle: DiffSideEditor,
  private val hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  private val focusedElement: StateCell<DeltasViewFocusState>,
  private val interlineHostKey: InterlineHostKey,
  private val resultFocusState: StateCell<ResultEditorFocus>,
  private val conflictDiff: GitConflictDiffEntity,
  private val deltaPlaqueHeight: Dp,
  private val stickyButtonsModifier: Modifier,
  private val pluginScope: PluginScope,
  private val right: DiffSideEditor,
  private val sidePadding: Dp,
) : Function2<SplitContext, SplitModel, Unit> {
  /**
   * The model argument is accepted to fit the Function2 shape but is never read.
   */
  override fun invoke(split: SplitContext, model: SplitModel) {
    // The block's receiver is passed as the pane's first argument. Only the middle pane gets
    // interlineHostKey.
    split.first {
  GitConflictMiddlePane(this, editorOffset, middle, hscrolls, focusedElement, interlineHostKey, resultFocusState, conflictDiff, deltaPlaqueHeight, stickyButtonsModifier, pluginScope)
}

// The right pane takes sidePadding instead of interlineHostKey, and its arguments come in a
// different order from the middle pane's. Keep them aligned with GitConflictRightPane's
// parameters.
split.second {
  GitConflictRightPane(this, editorOffset, right, hscrolls, focusedElement, sidePadding, pluginScope, conflictDiff, stickyButtonsModifier, deltaPlaqueHeight, resultFocusState)
}

  }
}
