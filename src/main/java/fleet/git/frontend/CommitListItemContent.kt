package fleet.git.frontend

import fleet.frontend.ui.components.isVisible
import fleet.kernel.plugins.PluginScope
import kotlin.Pair
import kotlin.Unit
import noria.NoriaContext
import noria.memo
import noria.state
import noria.ui.components.list.ListItemOpts

private class CommitListItemContent(
  private val linear: List<Pair<GitCommitEntity, CommitNodePresentation>>,
  private val index: Int,
  private val presentation: CommitNodePresentation,
  private val pluginScope: PluginScope,
  private val commit: GitCommitEntity,
  private val commitViewOptions: CommitViewOptions,
  private val fetch: () -> Unit,
) : NoriaFunction2<NoriaContext, ListItemOpts, Unit> {
  override fun NoriaContext.invoke(opts: ListItemOpts) {
    // True only for the last row of the list, so reaching the end
    // triggers the next fetch.
    val shouldFetch = memo(linear, index, presentation) {
      val node = linear[index]
      linear.last() == node
    }
    // Guards against starting a second fetch while one is still running, since the row can be
    // reported visible repeatedly.
    val fetching = state { false }
    val onVisibilityChange = VisibilityChangeHandler(fetching, fetch)
    // the visibility callback is only attached while more commits should be fetched and no fetch is running
    isVisible(onVisibilityChange.takeIf { shouldFetch && !read(fetching) }) {
      with(CommitItemVisibleContent(
        pluginScope = pluginScope,
        commit = commit,
        presentation = presentation,
        opts = opts,
        commitViewOptions = commitViewOptions,
      )) { invoke(this@isVisible) }
    }
  }
}
