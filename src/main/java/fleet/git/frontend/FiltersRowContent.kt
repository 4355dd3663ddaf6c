package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.ui.withModifier

/**
 * The "Repository" caption of the filters row, centred in its box.
 */
private object FiltersRepositoryLabelBox : (BoxScope) -> Unit {

  override fun invoke(boxScope: BoxScope) {
    (boxScope as NoriaContext).Row(verticalAlignment = Alignment.CenterVertically) { FiltersRepositoryLabel(this) }
  }
}

/**
 * Row content for the history tab filters: the "Repository" caption in a fixed-height slot first,
 * then the repository selector sized to the same FilterHeight.
 */
internal class FiltersRowContent(
  private val pluginScope: PluginScope,
  private val list: GitCommitListEntity,
  private val filters: GitHistoryTabFiltersStateEntity,
) : (RowScope) -> Unit {
  override fun invoke(rowScope: RowScope) {
    rowScope.withModifier(Modifier.height(FilterHeight)) { Box(content = FiltersRepositoryLabelBox) }
    rowScope.repoSelector(pluginScope, list.repository.getWorktree(), FilterHeight, RepoSelectorContent(list, filters))
  }
}

@Composable
internal fun RowScope.filtersRowContent(pluginScope: PluginScope, list: GitCommitListEntity, filters: GitHistoryTabFiltersStateEntity) {
  FiltersRowContent(pluginScope, list, filters)(this)
}

/**
 * Points the history tab's commit list at the chosen repository: its head, with no path filter and
 * an empty graph that the log view loads again.
 */
internal class RepoSelectorContent(
  private val list: GitCommitListEntity,
  private val filters: GitHistoryTabFiltersStateEntity,
) : (ChangeScope, RepositoryEntity) -> Unit {
  override fun invoke(changeScope: ChangeScope, repository: RepositoryEntity) {
    if (!list.exists() || !filters.exists() || list.repository == repository) return
    with(changeScope) {
      list[GitCommitListEntity.repositoryAttr] = repository
      list[GitCommitListEntity.refAttr] = null
      list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.All
      list[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty()
    }
  }
}
