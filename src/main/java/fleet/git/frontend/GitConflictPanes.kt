package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.diff.common.ThreeSideDiffSide
import fleet.diff.frontend.ApplyGutterWidget
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.SplitPartScrollState
import fleet.kernel.plugins.PluginScope
import fleet.frontend.actions.FleetDataKeys
import noria.NoriaContext
import noria.model.ActionContext
import noria.StateCell
import noria.node
import noria.ui.components.editor.InterlineHostKey

/**
 * One editor of a conflict view: its live text and, for each chunk that can be taken from this
 * side, the apply button of its gutter.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun NoriaContext.deltas(
  pluginScope: PluginScope,
  editor: DiffSideEditor,
  hScrollState: SplitPartScrollState,
  diffViewId: InterlineHostKey,
  focusedElement: StateCell<DeltasViewFocusState>?,
  deltaPlaqueHeight: Dp,
  editorOffset: Dp,
  sidePadding: Dp,
  focused: Boolean = false,
) {
  val model = editor.editor
  // The live document text when the editor has an entity, else the text held in its model data.
  val text = model.entity?.document?.text ?: model.data.text
  // a click puts the caret into the editor: the editor's own actions (Undo) then apply to it
  val editorContext = model.entity?.let { ActionContext.EMPTY.put(FleetDataKeys.lastEditorEntity, it.editor) }
  node("editor", text = text.toString(), props = mapOf("interlineHost" to diffViewId, "result" to editor.isResult, "focused" to focused),
       actionContext = editorContext, onClick = {}) {
    // One button per ApplyGutterWidget, placed at the start offset of its interval; other gutter
    // widgets get no button.
    model.data.gutterWidgets.asIterable().forEach { interval ->
      val widget = (interval.data as? ApplyGutterWidget)?.widget ?: return@forEach
      // The widget's action is built with the plugin scope when the button is clicked, not when it
      // is rendered.
      node("button", text = widget.buttonIconKey.id, props = mapOf("offset" to interval.from), onClick = { widget.widgetBuilder(pluginScope) })
    }
  }
}

/** The result editor of a conflict view; it takes the focus when [focusState] asks for it. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun NoriaContext.resultEditor(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  editor: DiffSideEditor,
  hScrollState: SplitPartScrollState,
  diffViewId: InterlineHostKey,
  focusState: StateCell<ResultEditorFocus>,
  focusedDelta: StateCell<DeltasViewFocusState>?,
  deltaPlaqueHeight: Dp,
  editorOffset: Dp,
  sidePadding: Dp,
) {
  val focus = focusState.value
  // A focus request is consumed by the first render that sees it: it becomes focused and
  // needsFocus is cleared, so later renders do not request it again.
  if (focus.needsFocus) {
    focusState.value = focus.copy(focused = true, needsFocus = false)
  }
  // focus still holds the value read before the update, so needsFocus is also checked; this render
  // already shows the editor focused.
  deltas(pluginScope, editor, hScrollState, diffViewId, focusedDelta, deltaPlaqueHeight, editorOffset, sidePadding, focused = focus.focused || focus.needsFocus)
}

/** The content of the "mark as resolved" popup: what happened, and the button that marks the file resolved. */
@Composable
fun NoriaContext.renderMarkResolvedPopup(pluginScope: PluginScope, conflictDiff: GitConflictDiffEntity) {
  UiText("All changes have been processed")
  // Without a file status entry for the conflict's file, the button stays disabled and has no
  // handler.
  val fileStatus = FileStatusEntity.of(conflictDiff.conflict.address)
  Button("Mark as Resolved", enabled = fileStatus != null, onClick = fileStatus?.let { MarkResolvedHandler(pluginScope, it) })
}

/** The left ("ours") pane of the split conflict view. */
fun GitConflictLeftPane(
  context: NoriaContext,
  editorOffset: Dp,
  left: DiffSideEditor,
  hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  focusedElement: StateCell<DeltasViewFocusState>,
  sidePadding: Dp,
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  stickyButtonsModifier: Modifier,
  deltaPlaqueHeight: Dp,
  resultFocusState: StateCell<ResultEditorFocus>,
) {
  context.Box {
    // Both side panes use InterlineHostKey(0); only the middle pane gets the key passed in.
    // hscrolls holds the left, middle and right scroll states in that order.
    deltas(pluginScope, left, hscrolls.first, InterlineHostKey(0), focusedElement, deltaPlaqueHeight, editorOffset, sidePadding)
    // The label names our side of this repository, and the buttons act on LEFT.
    AcceptButtons(pluginScope, conflictDiff, stickyButtonsModifier, deltaPlaqueHeight, ourSideLabel(conflictDiff.repository), ThreeSideDiffSide.LEFT, resultFocusState)
  }
}

/** The middle (result) pane of the split conflict view. */
@Suppress("UNUSED_PARAMETER")
fun GitConflictMiddlePane(
  context: NoriaContext,
  editorOffset: Dp,
  middle: DiffSideEditor,
  hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  focusedElement: StateCell<DeltasViewFocusState>,
  interlineHostKey: InterlineHostKey,
  resultFocusState: StateCell<ResultEditorFocus>,
  conflictDiff: GitConflictDiffEntity,
  deltaPlaqueHeight: Dp,
  stickyButtonsModifier: Modifier,
  pluginScope: PluginScope,
) {
  context.Box {
    // The result pane takes the middle scroll state and no side padding.
    resultEditor(pluginScope, conflictDiff, middle, hscrolls.second, interlineHostKey, resultFocusState, focusedElement, deltaPlaqueHeight, editorOffset, Dp(0f))
  }
}

/** The right ("theirs") pane of the split conflict view. */
fun GitConflictRightPane(
  context: NoriaContext,
  editorOffset: Dp,
  right: DiffSideEditor,
  hscrolls: Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState>,
  focusedElement: StateCell<DeltasViewFocusState>,
  sidePadding: Dp,
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  stickyButtonsModifier: Modifier,
  deltaPlaqueHeight: Dp,
  resultFocusState: StateCell<ResultEditorFocus>,
) {
  context.Box {
    deltas(pluginScope, right, hscrolls.third, InterlineHostKey(0), focusedElement, deltaPlaqueHeight, editorOffset, sidePadding)
    // The label names their side of this repository, and the buttons act on RIGHT.
    AcceptButtons(pluginScope, conflictDiff, stickyButtonsModifier, deltaPlaqueHeight, theirsSideLabel(conflictDiff.repository), ThreeSideDiffSide.RIGHT, resultFocusState)
  }
}
