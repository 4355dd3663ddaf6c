/*
 * Draws the conflict view inside a Box: the editors and their overlays render through an
 * OverlayHost, and a "mark resolved" popup is layered over them while one is open. The class only
 * holds the view state it is given and passes it on unchanged to GitConflictOverlayHost and
 * GitConflictPopupContent. Because Box draws later children on top, the popup is added after the
 * host.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp

import fleet.compose.theme.overlay.OverlayHost
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.SplitPartScrollState
import fleet.kernel.plugins.PluginScope

import kotlin.Triple

import noria.StateCell
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.split.SplitState

/**
 * Box content of the conflict view: the editors inside an overlay host, plus the
 * "mark resolved" popup on top while it is open.
 */
internal class GitConflictOverlayContent(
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
) : (BoxScope) -> Unit {
  override fun invoke(boxScope: BoxScope) {
    with(boxScope) {
      // clipToBounds keeps overlay content inside the editors' area.
      OverlayHost(interlineHostKey, Modifier.clipToBounds()) {
        // Several constructor parameters share a type (Dp, StateCell<SplitState>, DiffSideEditor),
        // so swapping two of them would still compile; the argument order must match the
        // constructor.
        GitConflictOverlayHost(deltaPlaqueHeight, leftMiddleSplitState, editorOffset, left, hscrolls, focusedElement, sidePadding, pluginScope, conflictDiff, stickyButtonsModifier, resultFocusState, middleRightSplitState, middle, interlineHostKey, right)(this)
      }
      // Only the first popup entity is used, and no popup is shown when there is none.
      val resolvedPopupEntity = GitConflictMarkResolvedPopup.all().firstOrNull()
      if (null != resolvedPopupEntity && !resolvedPopupEntity.closed) {
        // matchParentSize makes the popup cover the Box without changing the Box's measured size.
        Box(modifier = Modifier.matchParentSize(), content = GitConflictPopupContent(pluginScope, resolvedPopupEntity, conflictDiff, editorOffset))
      }
    }
  }
}
