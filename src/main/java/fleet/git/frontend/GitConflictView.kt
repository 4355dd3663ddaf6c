/*
 * Renders a file's merge conflict as three side-by-side panes: ours on the left, the editable
 * result in the middle and theirs on the right. renderConflict finds the conflict diff entity for
 * the file. Until that entity exists, it starts its creation once and shows a progress
 * placeholder. Once it exists, the three side editors are memoized and laid out by two nested
 * horizontal splits. The panes share one set of split scroll states, one interline host key and
 * one result-focus cell. Each side pane carries a sticky dropdown button whose actions run as
 * sagas. The middle pane also shows a mark-as-resolved popup while its entity is not closed.
 * Button labels depend on the repository's in-progress git operation.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.compose.theme.getTheme
import fleet.compose.theme.launchOnce
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.common.ThreeSideDiffSide
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.splitScollState3
import fleet.diff.frontend.sticky
import fleet.git.protocol.VcsCommit
import fleet.kernel.plugins.PluginScope
import fleet.kernel.change
import fleet.kernel.saga

import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.state
import noria.ui.components.defaultDropdownColors
import noria.ui.components.defaultDropdownDecorations
import noria.ui.components.editor.InterlineHostKey
import noria.ui.components.editor.createInterlineHostId

/**
 * Added to deltaPlaqueHeight to form editorOffset, the space the panes and the popup leave above
 * the editor content; for example, a 24dp plaque gives a 60dp offset.
 */
private val StickyButtonsHeight: Dp = 36.dp

@Composable
fun NoriaContext.renderConflict(
  pluginScope: PluginScope,
  address: FileAddress,
  focusedElement: StateCell<DeltasViewFocusState>?,
  deltaPlaqueHeight: Dp,
) {
  // conflictDiff is null both when the address has no conflict and when no diff entity references
  // the conflict yet.
  val conflict = address.getConflict()
  val conflictDiff = conflict?.let { entity(GitConflictDiffEntity.conflictAttr, it) }
  if (conflictDiff != null) {
    // memo keeps the three side editors across recompositions instead of rebuilding them for the
    // same conflictDiff; they are rebuilt when the result diff or the resolved fragments change.
    val (left, base, right) = memo(conflictDiff, conflictDiff.resultDiff, conflictDiff.resolvedFragments) {
      makeConflictPatchEntry(pluginScope, conflictDiff)
    }

    gitConflictView(
      pluginScope = pluginScope,
      conflictDiff = conflictDiff,
      left = left,
      middle = base,
      right = right,
      focusedElement = focusedElement,
      deltaPlaqueHeight = deltaPlaqueHeight,
    )
  }
  else {
    // the diff entity does not exist yet: create it once and show a placeholder meanwhile
    launchOnce {
      // When the address has no conflict, nothing is created, so conflictDiff stays null and the
      // placeholder below keeps showing.
      if (conflict != null) {
        createConflictDiffEntity(pluginScope, conflict)
      }
    }

    Delayed {
      CenteredCircularProgress(Modifier.fillMaxSize())
    }
  }
}

/**
 * focused only ever turns on here, while needsFocus copies the argument: starting from (false,
 * false), setNeedFocus(true) gives (true, true) and a later setNeedFocus(false) gives (true,
 * false).
 */
internal fun StateCell<ResultEditorFocus>.setNeedFocus(needFocus: Boolean) {
  update { s ->
    s.copy(
      focused = s.focused || needFocus,
      needsFocus = needFocus,
    )
  }
}

@Composable
private fun NoriaContext.gitConflictView(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  left: DiffSideEditor,
  middle: DiffSideEditor,
  right: DiffSideEditor,
  focusedElement: StateCell<DeltasViewFocusState>?,
  deltaPlaqueHeight: Dp,
) {
  // One modifier is shared by both sticky button strips, so their fixed height matches the
  // StickyButtonsHeight already counted in editorOffset.
  val stickyButtonsModifier = Modifier
    .height(StickyButtonsHeight)
    .background(getTheme().get(ThemeKeys.popupBackground))
    .padding(horizontal = 6.dp)
  val editorOffset = deltaPlaqueHeight + StickyButtonsHeight
  val sidePadding = 6.dp
  // The three scroll states are handed out by position: first to the left pane, second to the
  // result pane, third to the right pane.
  val hscrolls = splitScollState3()
  // The outer split separates the left pane from the rest, and the inner split separates the
  // result pane from the right pane.
  val leftMiddleSplitState = state { leftMiddleSplitStateInit() }
  val middleRightSplitState = state { middleRightSplitStateInit() }
  // The same key is passed as diffViewId to all three panes.
  val interlineHostKey = InterlineHostKey(createInterlineHostId())
  // This one focus cell goes to the result editor and to both AcceptButtons, which forward it to
  // acceptNonConflictingFromSide.
  val resultFocusState = state { ResultEditorFocus() }

  Box {
    horizontalSplit(leftMiddleSplitState) {
      first {
        Box {
          deltas(
            pluginScope = pluginScope,
            editor = left,
            hScrollState = hscrolls.first,
            diffViewId = interlineHostKey,
            focusedElement = focusedElement,
            deltaPlaqueHeight = deltaPlaqueHeight,
            editorOffset = editorOffset,
            sidePadding = sidePadding,
          )
          // The left pane accepts from side ONE and uses the ours label; the right pane below
          // mirrors it with THREE and the theirs label.
          AcceptButtons(
            pluginScope,
            conflictDiff,
            stickyButtonsModifier,
            deltaPlaqueHeight,
            ourSideLabel(conflictDiff.repository),
            ThreeSideDiffSide.ONE,
            resultFocusState
          )
        }
      }
      second {
        horizontalSplit(middleRightSplitState) {
          first {
            Box {
              resultEditor(
                pluginScope = pluginScope,
                conflictDiff = conflictDiff,
                editor = middle,
                hScrollState = hscrolls.second,
                diffViewId = interlineHostKey,
                focusState = resultFocusState,
                focusedDelta = focusedElement,
                deltaPlaqueHeight = deltaPlaqueHeight,
                editorOffset = editorOffset,
                sidePadding = sidePadding,
              )
              // The popup shows only while an entity made by createMarkResolvedPopup points at
              // this conflictDiff and has closed set to false.
              entity(GitConflictMarkResolvedPopup.conflictAttr, conflictDiff)
                ?.takeIf { !it.closed }
                ?.let { popup ->
                  MarkAsResolvedPopup(pluginScope, popup, conflictDiff, editorOffset)
                }
            }
          }
          second {
            Box {
              deltas(
                pluginScope = pluginScope,
                editor = right,
                hScrollState = hscrolls.third,
                diffViewId = interlineHostKey,
                focusedElement = focusedElement,
                deltaPlaqueHeight = deltaPlaqueHeight,
                editorOffset = editorOffset,
                sidePadding = sidePadding,
              )
              AcceptButtons(
                pluginScope,
                conflictDiff,
                stickyButtonsModifier,
                deltaPlaqueHeight,
                theirsSideLabel(conflictDiff.repository),
                ThreeSideDiffSide.THREE,
                resultFocusState
              )
            }
          }
        }
      }
    }
  }
}

@Composable
internal fun BoxScope.MarkAsResolvedPopup(pluginScope: PluginScope, popup: GitConflictMarkResolvedPopup, conflictDiff: GitConflictDiffEntity, editorOffset: Dp) {
  sticky(true) {
    Box(
      Modifier
        .padding(horizontal = 16.dp, vertical = editorOffset + 20.dp)
        .fillMaxWidth(),
      contentAlignment = Alignment.Center,
    ) {
      Popup(
        PopupStyle(
          decoration = StyleDecoration(
            shadow = StyleShadow(
              blurRadius = 10.dp,
              spreadRadius = 0.dp,
              color = Color(0x25_00_00_00),
            ),
            border = StyleBorder(
              thickness = 1.dp,
              roundedCornersRadius = 4.dp,
              color = getTheme().get(ThemeKeys.popupBorder),
            ),
            background = getTheme().get(ThemeKeys.popupBackground),
            dropdownBackground = getTheme().get(ThemeKeys.dropdownBackground)
          ),
          innerPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
        ),
      ) {
        renderMarkResolvedPopup(pluginScope, conflictDiff)

        // Closing writes closed = true in a change transaction, which makes the takeIf in
        // gitConflictView drop the popup.
        onCloseRequested {
          pluginScope.launch {
            change {
              popup.closed = true
            }
          }
        }
      }
    }
  }
}

@Composable
internal fun BoxScope.AcceptButtons(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  modifier: Modifier,
  deltaPlaqueHeight: Dp,
  label: String,
  side: ThreeSideDiffSide,
  resultEditorFocus: StateCell<ResultEditorFocus>
) {
  // The menu is rebuilt on every composition, so whether the second item is enabled follows the
  // current resolvedFragments.
  val actions = buildList {
    add(
      MenuItem.Action("Accept All from $label And Mark As Resolved") {
        // Both actions run as a saga on pluginScope, tied to conflictDiff.
        pluginScope.saga(conflictDiff) {
          acceptAllFromSide(pluginScope, conflictDiff, side)
        }
      }
    )

    // Fragments already in resolvedFragments are skipped; for example, with fragments a, b and c
    // and b resolved, only a and c are checked, and the item is enabled if either comes from this
    // side and is auto-resolvable.
    val resolvableFragments = conflictDiff.fragmentsMeta.filter { (id, _) ->
      !conflictDiff.resolvedFragments.contains(id)
    }
    val hasResolvable = resolvableFragments.values.any { fragMeta -> fragMeta.diffSide == side && fragMeta.autoResolvable }
    add(
      MenuItem.Action("Accept Non-Conflicting Changes from $label", hasResolvable) {
        pluginScope.saga(conflictDiff) {
          acceptNonConflictingFromSide(pluginScope, conflictDiff, side, resultEditorFocus)
        }
      }
    )
  }

  // The button layer fills the pane's Box on top of the editor, and sticky pins the strip using
  // deltaPlaqueHeight.
  Box(Modifier.matchParentSize()) {
    sticky(true, deltaPlaqueHeight) {
      Surface(modifier, contentColor = getTheme().get(ThemeKeys.onPopupForeground)) {
        TextButton(
          text = label,
          style = MergeButtonsStyle(),
          shortcut = null,
          icon = null,
          dropdownItems = actions,
        ) {
          // nop; dropdown items will trigger the actions
        }
      }
    }
  }
}

@Composable
internal fun NoriaContext.MergeButtonsStyle(): ButtonStyle {
  return ButtonStyle(
    decorations = defaultDropdownDecorations(),
    colors = defaultDropdownColors(),
  )
}

/**
 * Must run inside a change transaction; the new popup starts open, so gitConflictView shows it on
 * its next read.
 */
fun ChangeScope.createMarkResolvedPopup(conflict: GitConflictDiffEntity): GitConflictMarkResolvedPopup {
  return new(GitConflictMarkResolvedPopup) {
    it[GitConflictMarkResolvedPopup.conflictAttr] = conflict
    it[GitConflictMarkResolvedPopup.closedAttr] = false
  }
}

/**
 * A head that is a commit is shown as "Commit '<short>'"; otherwise its presentable name is
 * quoted. During a rebase, ours is the onto commit, named by a branch when one points at it.
 * Without an operation, the label is "Ours".
 */
internal fun ourSideLabel(repository: RepositoryEntity): String {
  val head = repository.head
  val presentableHead = if (head is GitCommitEntity) "Commit '${head.short}'" else "'${head.presentable()}'"
  return when (val operation = repository.inProgressOperation) {
    is InProgressOperation.CherryPick -> presentableHead
    is InProgressOperation.Merge -> presentableHead
    is InProgressOperation.Rebase -> branchNameOrLabel(repository, operation.ontoCommit)
    is InProgressOperation.Revert -> presentableHead
    else -> "Ours"
  }
}

/**
 * Cherry-pick and revert show the applied commit. A merge shows the branch at the merged commit
 * when there is one. A rebase shows the quoted headName, or the commit label when headName is
 * null.
 */
internal fun theirsSideLabel(repository: RepositoryEntity): String {
  return when (val operation = repository.inProgressOperation) {
    is InProgressOperation.CherryPick -> operation.commit.toLabel()
    is InProgressOperation.Merge -> branchNameOrLabel(repository, operation.commit)
    is InProgressOperation.Rebase -> operation.headName?.let { headName -> "'$headName'" } ?: operation.commit.toLabel()
    is InProgressOperation.Revert -> operation.commit.toLabel()
    else -> "Theirs"
  }
}

/**
 * Falls back to the commit label when the repository has no branches state or no branch is found
 * at the commit's oid.
 */
private fun branchNameOrLabel(repository: RepositoryEntity, commit: VcsCommit): String {
  val branches = entity(GitBranchesState.repositoryAttr, repository)
  val branch = branches?.findBranch(commit.oid)
  if (branch != null) {
    return "'${branch.presentable()}'"
  }
  else {
    return commit.toLabel()
  }
}

private fun VcsCommit.toLabel(): String = "Commit '${this.short}'"
