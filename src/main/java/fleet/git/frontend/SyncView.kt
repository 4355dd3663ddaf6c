package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ThemeKey
import noria.ui.components.list.listView
import noria.ui.withModifier

/**
 * How one list of the sync view is shown: its [title], the text when it is empty, and the colour of
 * its commit graph. [local] is the list of the outgoing commits (the local branch), which can be
 * reset.
 */
internal data class SyncListOptions(
  val title: String,
  val emptyText: String,
  val subjectColor: ThemeKey<Color>,
  val local: Boolean,
)

/** The commits of the head branch that its upstream lacks. */
internal val localSyncListOptions = SyncListOptions("Outgoing", "No outgoing commits", ThemeKeys.TextPrimary, local = true)

/** The commits of the upstream that the head branch lacks. */
internal val remoteSyncListOptions = SyncListOptions("Incoming", "No incoming commits", ThemeKeys.textSecondary, local = false)

/**
 * The sync part of the changes tab: the repository row, then the outgoing and incoming commits of
 * the head branch. The git watcher keeps the lists on the head branch and its upstream and reloads
 * their commits (watchSyncListBranches, loadSyncListCommits).
 */
@Composable
internal fun NoriaContext.syncView(pluginScope: PluginScope, tab: GitChangesTabEntity, syncLists: GitSyncListsEntity) {
  val local = syncLists.local
  val remote = syncLists.remote
  Column(modifier = Modifier.fillMaxSize()) {
    Row(content = SyncViewRowContent(pluginScope, syncLists, tab))
    // Until the local list exists only the repository row is shown; the commit lists need it.
    if (local != null) {
      // The lists get no fetch of their own; the git watcher reloads their commits.
      val localModel = commitsModel(pluginScope, null, local, syncListViewOptions(localSyncListOptions), fetch = {})
      // Null when there is no remote list, and then no incoming model is built.
      val remoteModel = remote?.let { commitsModel(pluginScope, null, it, syncListViewOptions(remoteSyncListOptions), fetch = {}) }
      // When remote is null the local entity only fills the parameter; remoteModel stays null in
      // that case.
      withModifier(Modifier.weight(1f), ui = SyncViewScrollHost(localModel, local, remoteModel, remote ?: local))
    }
  }
}

/**
 * Only the outgoing list is resettable, as its commits are the local branch's own.
 */
private fun NoriaContext.syncListViewOptions(options: SyncListOptions): CommitViewOptions =
  CommitViewOptions(subjectColor = theme[options.subjectColor], compact = true, resettable = options.local)

/**
 * One list of the sync view: its title with the number of commits, then the commits (or
 * [SyncListOptions.emptyText]); a gap follows the local list when the remote one comes next.
 */
@Composable
internal fun ColumnScope.SyncListView(model: CommitsModel, size: Long, options: SyncListOptions, hasRemote: Boolean) {
  UiText("${options.title} ($size)", style = TextStyleKeys.defaultSemiBold)
  // A count of zero shows the empty text in place of the list.
  if (size == 0L) {
    UiText(options.emptyText, color = theme[ThemeKeys.textTertiary])
  }
  else {
    listView(model.commits)
  }
  // The gap separates the outgoing list from an incoming list below it; without a remote list
  // there is none.
  if (options.local && hasRemote) {
    Spacer(Modifier.height(8.dp))
  }
}

/** The filler of the sync view's header row: the "Repository" label, centred in a box. */
internal val SyncViewFillModifier: NoriaContext.() -> Unit = {
  Box(content = SyncViewBoxContent)
}

/**
 * Shows the changes of [repository] chosen in the repository selector: the tab and its sync lists
 * move to it, and the lists are rebuilt for its head branch.
 */
internal fun SyncViewRepoSelector(tab: GitChangesTabEntity, entity: GitSyncListsEntity, selector: ChangeScope, repository: RepositoryEntity) {
  with(selector) {
    setRepository(tab, repository)
    setRepository(entity, repository)
    // Both lists are cleared so the previous repository's commits are not shown under the new one
    // until they are reloaded.
    resetLocalCommits(entity, null)
    resetRemoteCommits(entity, null)
  }
}
