/*
 * Lays out the git log column from top to bottom: the filters bar, then a compact indeterminate
 * progress bar while commits load or a small spacer otherwise, then the commit list filling the
 * remaining height.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.progressIndicators.ProgressBarIndeterminate
import fleet.compose.theme.components.progressIndicators.ProgressBarSize
import fleet.compose.theme.testData
import fleet.frontend.ui.db.durableState
import fleet.kernel.plugins.PluginScope
import noria.ui.components.list.listView
import noria.ui.core.focusNode

internal class GitLogColumnContent(
  private val pluginScope: PluginScope,
  private val list: GitCommitListEntity,
  private val tab: GitHistoryTabEntity,
  private val model: CommitsModel,
  private val commitsViewFocusRequester: FocusRequester,
) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    with(column) {
      column.filtersView(pluginScope, list, tab.filters)

      if (list.loadingCommits) {
        ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
      }
      else {
        Spacer(Modifier.height(2.dp))
      }

      // The list takes all leftover height through weight(1f) and gets focus through
      // commitsViewFocusRequester. Its scroll position is kept in durable state tied to this list
      // entity, under a key such as "git-log-scroll-" followed by list.eid.
      column.listView(model.commits, Modifier.weight(1f)
        .focusRequester(commitsViewFocusRequester)
        .testData(GitLogViewTestKeys.logFocus, focusNode),
                      scrollState = durableState(list, "git-log-scroll-${list.eid}", ::GitLogScrollKey), null, true)
    }
  }
}
