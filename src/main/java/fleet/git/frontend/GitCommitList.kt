/*
 * Builds, loads and draws the commit list of a git repository. loadCommits runs a loop:
 * fetchCommits gets a batch of commits, updateGraphPresentation turns it into linear graph nodes,
 * and each result is written back to the list entity inside change blocks. The presentation's
 * queue and visited set are passed on from one load to the next, so later batches continue where
 * earlier ones stopped and skip duplicates. commitsModel reads that presentation, drops commits
 * whose entities are gone, and calls fetch when the last row is composed; opening rows goes
 * through showCommitTab, which loads revision changes before showing a tab.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePaint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.compose.theme.actionContextCollector
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.theme
import fleet.compose.theme.toPaint
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.actions.windowEntity
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsGraphQuery
import fleet.git.protocol.message
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.max

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

import noria.NoriaContext
import noria.remember
import noria.ui.components.FadeOptions
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListCellModifier
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.localListSpacing
import noria.ui.events.HandlerScope

import org.jetbrains.skia.impl.use

/**
 * Creates a list entity with an empty presentation and loading turned off. A commit hint seeds the
 * text filter with its oid string; without a hint the text filter is empty. A missing path filter
 * becomes All.
 */
internal fun ChangeScope.createCommitList(
  repository: RepositoryEntity,
  ref: GitRefEntity? = null,
  pathFilter: GitPathFilter? = null,
  commitHint: GitRef.Commit? = null,
): GitCommitListEntity = new(GitCommitListEntity) {
  it[GitCommitListEntity.repositoryAttr] = repository
  it[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty()
  it[GitCommitListEntity.loadingCommitsAttr] = false
  it[GitCommitListEntity.refAttr] = ref
  it[GitCommitListEntity.pathFilterAttr] = pathFilter ?: GitPathFilter.All
  it[GitCommitListEntity.authorFilterAttr] = GitAuthorFilter.All
  it[GitCommitListEntity.textFilterAttr] = commitHint?.oid?.oid ?: ""
  it[GitCommitListEntity.commitHintAttr] = commitHint
}

/**
 * Counts every node in the presentation, including nodes whose commit entities no longer exist, so
 * it can be larger than the number of rows commitsModel shows.
 */
internal val GitCommitListEntity.size: Long get() = presentation.result.size()

/**
 * True only when the final node is marked Last or Only; an empty result gives false, so
 * loadCommits still runs its loop on a fresh list.
 */
private fun CommitGraphLinearPresentation.isFinished(): Boolean {
  return result.lastOrNull()?.second?.kind?.let {
    it == CommitNodeOrder.Last || it == CommitNodeOrder.Only
  } ?: false
}
fun ChangeScope.createCommitListSettings(): GitCommitListSettingsEntity = new(GitCommitListSettingsEntity) {
  it[GitCommitListSettingsEntity.groupBySettingsAttr] = GroupBySettings()
  it[Durable.storageKeyAttr] = frontendDbStorageKey
}

@Composable
fun NoriaContext.commitsModel(
  pluginScope: PluginScope,
  parent: LayoutEntity?,
  commitsList: GitCommitListEntity,
  commitViewOptions: CommitViewOptions,
  selection: Oid? = null,
  fetch: () -> Unit,
): CommitsModel {
  // Commits whose entities were removed meanwhile are skipped
  val linear = commitsList.presentation.result.filter { it.first.exists() }
  val listState = durableState(commitsList, "commitsListState") { listState(selection) }
  val size = linear.size
  val listViewOptions = ListViewOptions(
    filesAsTabs = false,
    suppressItems = false,
    blinkableItems = true,
    keyboardNavigation = queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Select,
    cursorTracking = true,
    scrollToActive = true,
    itemSpacing = defaultListItemSpacing(),
    lineBelowHeader = FadeOptions(theme[ThemeKeys.islandBackground], padding = PaddingValues(bottom = 16.dp)),
  )

  // The two index callbacks differ only in isPreview. Each filters the presentation again when it
  // is called instead of reusing linear, so indices are resolved against the commits that exist at
  // that moment.
  val commits = listModel(
    size,
    listState,
    listViewOptions,
    { indices ->
      val items = commitsList.presentation.result.filter { it.first.exists() }
      // showCommitTab uses only the first of the selected commits, so a multi-row selection opens
      // a single tab.
      showCommitTab(pluginScope, commitsList.repository.getWorktree(), indices.map { items[it].first }, parent, isPreview = true)
    },
    { indices ->
      val items = commitsList.presentation.result.filter { it.first.exists() }
      showCommitTab(pluginScope, commitsList.repository.getWorktree(), indices.map { items[it].first }, parent, isPreview = false)
    },
    // Rows are keyed by commit id, so the list state's selection holds the selected commits' Oids.
    keyProvider = { index -> linear[index].first.id },
  ) { index, itemListOpts ->
    commit(pluginScope, linear[index].first, linear[index].second, itemListOpts, commitViewOptions)
    // Composing the last row is what triggers loading more commits. With an empty list no row is
    // composed, so fetch is never called from here.
    if (index == linear.lastIndex) {
      fetch()
    }
  }

  return CommitsModel(commitsList, commits, listState)
}

/**
 * Does nothing for an empty list. The saga is tied to the window and the commit, and it loads the
 * revision changes before showing the tab, so the tab opens with its diff already requested.
 */
internal fun HandlerScope.showCommitTab(
  pluginScope: PluginScope,
  address: FileAddress,
  commits: List<GitCommitEntity>,
  parent: LayoutEntity?,
  isPreview: Boolean
) {
  if (commits.isEmpty()) return
  val windowEntity = actionContext.windowEntity
  val commit = commits.first()
  pluginScope.saga(windowEntity, commit) {
    val repo = commit.repository
    val worktree = repo.getWorktree()
    val target = GitDiffTarget.Commit(commit.id)
    pluginScope.loadRevisionChanges(repo, worktree, target)
    // A non-preview open always shows the tab. A preview open shows it only when the editor
    // previewTab setting is on; otherwise the changes are loaded but no tab appears.
    if (!isPreview || queryFrontendSettings(EditorSettingsKeys.previewTab)) {
      commit.showCommitTab(address, ShowOpts(isDurable = true, preview = isPreview, effect = !isPreview, parent = parent, scope = windowEntity))
    }
  }
}

/**
 * Each row is the graph node, a 7dp gap, and then the first line of the commit message. The full
 * message is available as a tooltip and the row has a context menu. A commit without meta shows
 * its raw oid string and has no menu.
 */
@Composable
fun NoriaContext.commit(pluginScope: PluginScope, commit: GitCommitEntity, presentation: CommitNodePresentation, listItemOptions: ListItemOpts, viewOptions: CommitViewOptions) {
  val listItemColors = itemCellColors(listItemOptions)
  Row(
    defaultListCellModifier(
      listItemColors,
      listItemOptions.hasSelectionAbove,
      listItemOptions.hasSelectionBelow
    ).fillMaxSize(),
    verticalAlignment = Alignment.CenterVertically,
    propagateMinConstraints = true,
  ) {
    graphNode(presentation, viewOptions.subjectColor)
    Spacer(modifier = Modifier.width(7.dp))
    val meta = commit.meta
    if (meta != null) {
      // The collector is remembered so that the same instance is attached to the cell and passed
      // to commitMenu, which lets the menu see the action context collected for this row.
      val actionContextCollector = remember { ActionContextCollector() }
      Column(
        Modifier.fillMaxSize().padding(vertical=6.dp)
          .tooltip(meta.message.trim())
          .actionContextCollector(actionContextCollector)
          .menu {
            commitMenu(actionContextCollector, commit, pluginScope, viewOptions)
          },
      ) {
        // A message "Fix bug\n\nDetails" shows "Fix bug". An empty message still yields one empty
        // line, so first() does not throw.
        UiText(meta.message.trim().lines().first(), color = listItemColors.text)
      }
    } else {
      UiText(commit.id.oid, color = listItemColors.text)
    }
  }
}

/**
 * Adds more commits to an existing graph of commits
 * Uses commits that have been queued previously
 *
 * @param repository target repository
 * @param graph initial graph information
 * @param newCommits commits fetched from git
 * @param maxToAdd max number of commits to add
 * @return updated graph
 */
private suspend fun updateGraphPresentation(
  repository: RepositoryEntity,
  graph: CommitGraphLinearPresentation,
  newCommits: List<FetchedCommit>,
  maxToAdd: Int
): CommitGraphLinearPresentation {
  // The queue is changed in place and the same object goes into the returned copy. Entries left
  // over once maxToAdd is reached stay queued for the next call.
  val queue = graph.queue
  var maxOffset = 0L

  newCommits.forEach {
    // maxOffset reflects only this batch, so a call with no new commits records 0.
    maxOffset = max(maxOffset, it.logOffset)
    queue.add(it)
  }

  var result = graph.result.linear()
  val visited = graph.visited.builder()

  val newPresentations = mutableListOf<Pair<VcsCommit, CommitNodePresentation>>()

  while (queue.isNotEmpty() && newPresentations.size < maxToAdd) {
    // When nothing new was fetched and the only queued entry is a revision fetched on its own,
    // that entry is left in the queue and the loop stops.
    if (newCommits.isEmpty() && queue.size == 1 && queue.peek()!!.fetchedAsSingleRevision) {
      break
    }

    val fetchedCommit = queue.poll()!!
    val commit = fetchedCommit.commit

    // The visited set drops commits that arrive twice, such as a revision added separately by
    // fetchCommits that git log returns again.
    if (!visited.contains(commit.oid)) {
      visited.add(commit.oid)
      val parentsCount = commit.parents.size

      // Only the very first node of the whole graph can be First or Only. For example, on an empty
      // graph a batch of A (parent B) then B (no parents) gives A First and B Last, while a single
      // root commit gives Only.
      val kind = when {
        parentsCount == 0 && result.isEmpty() && newPresentations.isEmpty() -> CommitNodeOrder.Only
        result.isEmpty() && newPresentations.isEmpty() -> CommitNodeOrder.First
        parentsCount == 0 -> CommitNodeOrder.Last
        else -> CommitNodeOrder.Regular
      }

      newPresentations.add(commit to CommitNodePresentation(kind, merge = parentsCount > 1))
    }
  }

  // Nodes are written in transactions of ten. For example, 25 nodes produce transactions of 10, 10
  // and 5. Each author is added to the repository's author set, and the upserted entities are
  // appended in queue order.
  newPresentations.chunked(10).forEach { chunk ->
    change {
      chunk.forEach { (commit, commitPresentation) ->
        repository[RepositoryEntity.authorsAttr] = repository.authors.add(commit.meta.author)

        upsertCommit(repository, commit).also {
          result = result.addLast(it to commitPresentation)
        }
      }
    }
  }

  return graph.copy(
    result = result.forked(),
    queue = queue,
    visited = visited.build(),
    maxLogOffset = maxOffset
  )
}

/**
 * Sets the loading flag, then loops until count nodes have been added or the graph is finished,
 * publishing each intermediate presentation. Finally it writes the closing graph and clears the
 * flag.
 */
suspend fun loadCommits(gitCommitList: GitCommitListEntity, count: Int, isSingleBatch: Boolean, queryBuilder: () -> VcsGraphQuery) {
  change {
    gitCommitList[GitCommitListEntity.loadingCommitsAttr] = true
  }

  var graph = gitCommitList.presentation
  var toBeEmitted = count
  var result: Int

  while (toBeEmitted > 0 && !graph.isFinished()) {
    val repository = gitCommitList.repository
    val query = queryBuilder()
    val commits = fetchCommits(repository, query, toBeEmitted)
    val newGraph = updateGraphPresentation(repository, graph, commits, toBeEmitted)
    // This is the number of nodes added in this pass. For example, with count 50 and a first pass
    // that adds 30, toBeEmitted drops to 20 for the next fetch.
    result = (newGraph.result.size() - graph.result.size()).toInt()
    toBeEmitted -= result
    graph = newGraph
    change {
      gitCommitList[GitCommitListEntity.presentationAttr] = newGraph
    }

    // When a pass adds nothing, or a single-batch load gets exactly count nodes, the last node is
    // relabelled Last, or Only if it is the sole node. That makes isFinished true and ends the
    // loop; this relabelled graph is only written by the final change.
    if (result == 0 || (result == count && isSingleBatch)) {
      // Nothing more to load: the last node closes the graph
      if (graph.result.size() == 0L) break
      val last = graph.result.last()
      val kind = when {
        graph.result.size() > 1L -> CommitNodeOrder.Last
        else -> CommitNodeOrder.Only
      }
      graph = graph.copy(
        result = graph.result.removeLast().addLast(
          last.copy(second = last.second.copy(kind = kind))))
    }
  }

  change {
    gitCommitList[GitCommitListEntity.presentationAttr] = graph
    gitCommitList[GitCommitListEntity.loadingCommitsAttr] = false
  }
}

/**
 * The fetch runs inside withGitRetrying and returns the typed revision first, then the log entries
 * with their offsets. The revision entry gets offset 0 and is flagged as fetched on its own.
 */
private suspend fun fetchCommits(
  repo: RepositoryEntity,
  query: VcsGraphQuery,
  count: Int
): List<FetchedCommit> = withGitRetrying(repo) { git ->
  val result = ArrayList<FetchedCommit>()

  // A revision typed as the filter text comes first if it belongs to the queried ref
  if (query.text.isNotEmpty() && query.fromOffset == 0L) {
    val worktree = repo.getWorktree()
    git.revisionOrNull(worktree, query.text)?.let {
      val oidString = it.oid.oid
      // The revision is included only on the first page and only when it is an ancestor of the
      // queried ref, so a commit from another branch is not prepended.
      if (git.isAncestor(worktree, oidString, query.ref.toGit())) {
        result.add(FetchedCommit(it, 0L, true))
      }
    }
  }

  // The log result is collected in full into the list before it is returned.
  result.addAll(git.log(repo, query, count).map { (commit, offset) ->
    FetchedCommit(commit, offset, false)
  }.toList())

  result
}

/**
 * The node is centred at a fixed height rather than at the middle of the row. Regular and Last
 * nodes get a line up, and Regular and First nodes get a line down; an Only node has no lines.
 */
@Composable
fun NoriaContext.graphNode(presentation: CommitNodePresentation, nodeColor: Color) {
  val kind = presentation.kind
  val listSpacing = localListSpacing.current
  Canvas(modifier = Modifier.width(16.dp).fillMaxHeight()) {
    val radius = 4.dp.toPx()
    // With a 4dp radius, fullHeight is 32dp, so the node centre sits 16dp from the top.
    val fullHeight = 28.dp.toPx() + radius
    val strokeWidth = 1.dp.toPx()
    val listItemSpacingPx = listSpacing.toPx()
    val linesOffset = 2.dp.toPx()
    drawIntoCanvas { canvas ->
      nodeColor.toPaint().use { pointPaint ->
        pointPaint.strokeWidth = strokeWidth
        val cx = size.width / 2
        val cy = fullHeight / 2f
        if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.Last) {
          canvas.drawLine(
            Offset(cx, 0f),
            Offset(cx, cy - radius),
            pointPaint.asComposePaint()
          )
        }
        if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.First) {
          // The line down runs past the bottom by the list item spacing, so it reaches the line
          // drawn up in the next row.
          canvas.drawLine(
            Offset(cx, cy + radius),
            Offset(cx, size.height + listItemSpacingPx), pointPaint.asComposePaint())
        }
        // A merge node is drawn as a filled circle of radius 2dp (4dp radius minus the 2dp offset)
        // inside a 2dp-wide ring at 4dp, leaving a visible gap. Other nodes are a single filled
        // 4dp circle.
        if (presentation.merge) {
          canvas.drawCircle(Offset(cx, cy), radius - linesOffset, pointPaint.asComposePaint())
          pointPaint.setStroke(true)
          pointPaint.strokeWidth = linesOffset
          canvas.drawCircle(Offset(cx, cy), radius, pointPaint.asComposePaint())
          pointPaint.setStroke(false)
        } else {
          canvas.drawCircle(Offset(cx, cy), radius, pointPaint.asComposePaint())
        }
      }
    }
  }
}
