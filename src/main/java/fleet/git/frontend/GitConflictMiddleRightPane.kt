/*
 * Draws a horizontal split view and hands its two parts to GitConflictMiddleRightPanes. It is
 * packaged as a function over NoriaContext, so a parent split (see GitConflictOuterPanes) can
 * invoke it inside its own context. The object keeps no state of its own: the split's state lives
 * in the caller's middleRightSplitState cell. Every other constructor value is only forwarded
 * downward.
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

/** Horizontal split holding the middle and right panes, shown as the second half of the outer split. */
internal class GitConflictMiddleRightPane(
  private val deltaPlaqueHeight: Dp,
  private val middleRightSplitState: StateCell<SplitState>,
  private val editorOffset: Dp,
  private val middle: DiffSideEditor,
  private val hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  private val focusedElement: StateCell<DeltasViewFocusState>,
  private val interlineHostKey: InterlineHostKey,
  private val resultFocusState: StateCell<ResultEditorFocus>,
  private val conflictDiff: GitConflictDiffEntity,
  private val stickyButtonsModifier: Modifier,
  private val pluginScope: PluginScope,
  private val right: DiffSideEditor,
  private val sidePadding: Dp,
) : Function1<NoriaContext, Unit> {
  override fun invoke(context: NoriaContext) {
    // The split options are built from deltaPlaqueHeight, and the same height is passed on to the
    // panes. Because the state cell comes from the caller, whatever SplitState records survives
    // this object being rebuilt.
    context.splitView(SplitDirection.HORIZONTAL, options = context.DiffSplitViewOptions(deltaPlaqueHeight), state = middleRightSplitState) {
  // A fresh GitConflictMiddleRightPanes is built and invoked at once with the split context (this)
  // and the lambda's SplitModel (it). The arguments are positional and follow that class's
  // constructor order, not this class's field order.
  GitConflictMiddleRightPanes(editorOffset, middle, hscrolls, focusedElement, interlineHostKey, resultFocusState, conflictDiff, deltaPlaqueHeight, stickyButtonsModifier, pluginScope, right, sidePadding, )(this, it)
}

  }
}
