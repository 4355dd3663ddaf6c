/*
 * Root of the nested split layout for the three-editor conflict view. Invoking it with a
 * NoriaContext draws a horizontal split, and GitConflictOuterPanes fills that split. Two separate
 * split-state cells are involved: leftMiddleSplitState belongs to this outer split, and
 * middleRightSplitState is forwarded for the inner one, so each divider keeps its own state. All
 * editors, scroll states and focus cells pass through unchanged.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.DiffSplitViewOptions
import fleet.diff.frontend.SplitPartScrollState
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitState
import noria.ui.components.split.splitView

/** Outer horizontal split of the conflict view: left pane versus the middle/right split. */
internal class GitConflictOverlayHost(
  private val deltaPlaqueHeight: Dp,
  private val leftMiddleSplitState: StateCell<SplitState>,
  private val editorOffset: Dp,
  private val left: DiffSideEditor,
  private val hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  private val focusedElement: StateCell<DeltasViewFocusState>,
  private val sidePadding: Dp,
  private val pluginScope: PluginScope,
  private val conflictDiff: GitConflictDiffEntity,
  private val stickyButtonsModifier: Modifier,
  private val resultFocusState: StateCell<ResultEditorFocus>,
  private val middleRightSplitState: StateCell<SplitState>,
  private val middle: DiffSideEditor,
  private val interlineHostKey: InterlineHostKey,
  private val right: DiffSideEditor,
) : Function1<NoriaContext, Unit> {
  override fun invoke(context: NoriaContext) {
    // The options use the same deltaPlaqueHeight as the inner split, so both splits are configured
    // with one plaque height.
    context.splitView(SplitDirection.HORIZONTAL, options = context.DiffSplitViewOptions(deltaPlaqueHeight), state = leftMiddleSplitState) {
  // GitConflictOuterPanes is built and invoked at once with the split context and SplitModel. Its
  // positional arguments follow its own constructor order, which differs from this class's.
  GitConflictOuterPanes(editorOffset, left, hscrolls, focusedElement, sidePadding, pluginScope, conflictDiff, stickyButtonsModifier, deltaPlaqueHeight, resultFocusState, middleRightSplitState, middle, interlineHostKey, right, )(this, it)
}

  }
}
