/*
 * Builds the git diff view's column: a padded summary of the changes on top, then the list of
 * changed and amended deltas filling the rest of the height. gitDiffViewContent wraps the staged,
 * total and conflict counts in fresh IntRef holders and invokes GitDiffColumnContent on its own
 * column at once. The conflicts holder is the same object in the summary and the delta list, so a
 * value written through one is read by the other.
 */
package fleet.git.frontend

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import fleet.api.FileAddress
import fleet.diff.frontend.DeltasViewModel
import fleet.diff.frontend.asDeltasViewsState
import fleet.diff.frontend.makePatchEntryDeltaRenderer
import fleet.kernel.plugins.PluginScope

import kotlin.jvm.internal.Ref

import noria.ui.withModifier

/**
 * Carries everything the column needs so it can be invoked as a function of ColumnScope; it keeps
 * no state beyond its constructor arguments.
 */
private class GitDiffColumnContent(private val pluginScope: PluginScope,
                                   private val changes: List<FileStatusEntity>,
                                   private val changesByFileAddress: HashMap<FileAddress, FileStatusEntity>,
                                   private val tab: GitDiffTabEntity,
                                   private val settings: CommitSettings,
                                   private val amendStates: Map<FileAddress, GitAmendState>,
                                   private val changedDeltas: List<GitChangesDelta>,
                                   private val amendedDeltas: List<GitDelta>,
                                   private val diffFocusRequester: FocusRequester,
                                   private val staged: Ref.IntRef,
                                   private val count: Ref.IntRef,
                                   private val conflicts: Ref.IntRef) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    with(column) {
      // The summary is emitted first, so it sits above the delta list in the column.
      Box(
        modifier = Modifier.padding(6.dp),
        content = ContentForGitDiffChanges(pluginScope, changes, staged, count, conflicts)
      )
      // Patch entries are drawn by a SimpleDeltasRenderer, which is given the file-status map,
      // tab, settings and amend states.
      val simpleDeltasRenderer = makePatchEntryDeltaRenderer(
        SimpleDeltasRenderer(pluginScope, changesByFileAddress, tab, settings, amendStates))
      // changed deltas come first, amended ones follow
      val deltas = changedDeltas + amendedDeltas
      // The view state is derived from the plugin scope and tab, while the deltas are the combined
      // list above.
      val model = DeltasViewModel(deltas, asDeltasViewsState(pluginScope, tab))
      // weight(1f) gives the list whatever height the summary box leaves, the focus requester lets
      // callers move focus into it, and focusGroup makes its children one focus group.
      withModifier(
        Modifier
          .weight(1f)
          .focusRequester(focusRequester = diffFocusRequester)
          .focusGroup(),
        GitDeltasContent(model, pluginScope, changesByFileAddress, simpleDeltasRenderer, conflicts))
    }
  }
}

/**
 * The git diff view's column: the counts become the refs that [GitDiffColumnContent] shares with
 * the summary and the delta list.
 */
internal fun ColumnScope.gitDiffViewContent(pluginScope: PluginScope,
                                            changes: List<FileStatusEntity>,
                                            changesByFileAddress: HashMap<FileAddress, FileStatusEntity>,
                                            tab: GitDiffTabEntity,
                                            settings: CommitSettings,
                                            amendStates: Map<FileAddress, GitAmendState>,
                                            changedDeltas: List<GitChangesDelta>,
                                            amendedDeltas: List<GitDelta>,
                                            diffFocusRequester: FocusRequester,
                                            staged: Int,
                                            total: Int,
                                            conflicts: Int) {
  // Each call makes new holders from the given counts, so nothing written to them carries over to
  // the next call.
  GitDiffColumnContent(pluginScope, changes, changesByFileAddress, tab, settings, amendStates, changedDeltas, amendedDeltas,
                       diffFocusRequester, Ref.IntRef().apply { element = staged }, Ref.IntRef().apply { element = total },
                       Ref.IntRef().apply { element = conflicts }).invoke(this)
}
