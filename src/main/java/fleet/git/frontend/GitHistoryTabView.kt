/*
 * Builds the Git history tab: a commit list with a details pane for the first selected commit, a
 * search field and three filter buttons with popups. gitLogView gets its CommitsModel from
 * gitLogModel, whose LaunchedEffect reloads commits when the repository, ref, head commit or any
 * filter attribute on the GitCommitListEntity changes, and loads further pages through a channel.
 * The list's selection decides which commits reach the details pane and the focus data. Search
 * edits are written into the list entity by applyFilters inside a change transaction, and that
 * change restarts the loading effect. The split orientation follows the panel that holds the tab.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists

import fleet.common.topology.Filesystem
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.foundation.focusData
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.testData
import fleet.compose.theme.theme
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.layout.toToolPosition
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsBranch
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.util.channels.channels

import kotlinx.coroutines.launch

import noria.NoriaContext
import noria.memo
import noria.readNonReactive
import noria.remember
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.components.split.SplitDirection
import noria.ui.components.textInputModel
import noria.ui.core.focusNode
import noria.ui.withModifier

internal const val logViewPageSize = 100

/**
 * Fixed height of the filter button row, converted to pixels in filtersView's measure policy.
 */
internal val FilterHeight = 28.dp

/**
 * Walks view entity, tab, tab group and tool position, and yields null if any link is missing;
 * gitLogView then picks a vertical split.
 */
private fun GitHistoryTabEntity.getPosition(): ToolPosition? {
  return viewEntity()?.tab()?.tabGroup?.toToolPosition()
}

@Composable
fun NoriaContext.gitLogView(pluginScope: PluginScope, tab: GitHistoryTabEntity, list: GitCommitListEntity) {
  // The same requester goes to defaultFocusOnEnter on the column and to CommitsView, so focus
  // entering the column lands on the commit list.
  val commitsViewFocusRequester = remember { FocusRequester() }

  Column(
    modifier = Modifier.background(theme[ThemeKeys.IslandBackground]).fillMaxHeight().defaultFocusOnEnter(commitsViewFocusRequester)
  ) {
    // Keyed by the tab and a fixed name, so the split proportions are stored per tab.
    val splitState = durableState(tab, "gitLogSplitState") { gitLogSplitStateDefault() }
    // Only the three bottom panel positions get HORIZONTAL; every other position, including null,
    // gets VERTICAL.
    val splitDirection = when (tab.getPosition()) {
      ToolPosition.BottomPanel, ToolPosition.BottomPanelLeft, ToolPosition.BottomPanelRight -> SplitDirection.HORIZONTAL
      else -> SplitDirection.VERTICAL
    }

    val model = memo {
      gitLogModel(pluginScope, tab.layout, list)
    }

    // Keys with no matching commit entity are dropped, so selectedCommits can be shorter than the
    // selection.
    val selectedCommits = read(model.listState).selection.mapNotNull { GitCommitEntity.idAttr.entityOnNonUniqueAttribute(it) }

    // Exposes the resolved selected commits as focus data for everything inside the split.
    withModifier(Modifier.focusData { selectedCommits }) {
      if (splitDirection == SplitDirection.VERTICAL) {
        VerticalSplit(
          state = splitState,
          modifier = Modifier.fillMaxSize(),
        ) {
          CommitsView(pluginScope, list, tab, model, commitsViewFocusRequester)
          // The details pane appears only when at least one selected key resolved to an entity;
          // otherwise the split holds the list alone.
          if (selectedCommits.isNotEmpty()) {
            commitDeltasView(pluginScope, tab.layout, list, selectedCommits, tab.listSettings)
          }
        }
      } else {
        HorizontalSplit(
          state = splitState,
          modifier = Modifier.fillMaxSize(),
        ) {
          CommitsView(pluginScope, list, tab, model, commitsViewFocusRequester)
          if (selectedCommits.isNotEmpty()) {
            commitDeltasView(pluginScope, tab.layout, list, selectedCommits, tab.listSettings)
          }
        }
      }
    }
  }
}

@Composable
private fun NoriaContext.emptyFiltersState(
  list: GitCommitListEntity,
): FiltersState {
  // The text holder starts from the list's stored textFilter, the path holder starts empty, and
  // the author and branch holders start as empty lists.
  val textFilter = state {
    createTextInputData(list.textFilter)
  }
  val pathFilter = state {
    createTextInputData("")
  }

  val authorFilter = state {
    emptyList<GitAuthorFilter>()
  }

  val branchesFilter = state {
    emptyList<VcsBranch>()
  }
  return FiltersState(
    textFilter,
    pathFilter,
    authorFilter,
    branchesFilter,
  )
}

internal fun ChangeScope.applyFilters(
  list: GitCommitListEntity,
  filtersState: FiltersState,
  custom: (() -> Unit)? = null,
) {
  // Writes only the text filter and then runs custom. Both are skipped if the list entity no
  // longer exists, so a late callback leaves a deleted entity untouched. It needs a ChangeScope,
  // so it runs inside change.
  if (list.exists()) {
    list[GitCommitListEntity.textFilterAttr] = filtersState.textFilter.readNonReactive().content
    custom?.invoke()
  }
}

@Composable
internal fun NoriaContext.filtersView(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  filters: GitHistoryTabFiltersStateEntity,
) {

  val repositories = repositories()
  Column(
    Modifier.padding(start = 6.dp, end = 6.dp, bottom = 2.dp),
    Arrangement.Top,
    Alignment.Start,
    true,
  ) {
    // The filtersRowContent row and its spacer appear only when there is more than one repository.
    if (repositories.count() > 1) {
      Row {
        filtersRowContent(pluginScope, list, filters)
      }
      Spacer(Modifier.height(4.dp))
    }

    // The search field and all three filter buttons share this FiltersState.
    val filtersState = emptyFiltersState(list)

    TextInput(
      textInputModel(
        filtersState.textFilter,
        onChange = { _, _ ->
          pluginScope.launch {
            // Each edit launches its own transaction, which reads the text non-reactively when it
            // applies, so it stores the content at that moment.
            change { applyFilters(list, filtersState) }
          }
        },
      ),
      IconKeys.Search,
      placeholder = "Search commits",
    )

    Spacer(Modifier.height(4.dp))

    // Places the filter buttons in a single row of FilterHeight
    val measurePolicy = remember<MeasureScope.(List<List<Measurable>>, Constraints) -> MeasureResult> {
      { measurables, constraints ->
        val height = FilterHeight.roundToPx()
        // Every button is measured with the full max width and a max height of FilterHeight, and
        // with zero minimums.
        val placeables = measurables.flatten().map { measurable ->
          measurable.measure(Constraints(maxWidth = constraints.maxWidth, maxHeight = height))
        }
        // The reported width is the sum of the button widths, clamped to the constraints. For
        // buttons 80, 90 and 70 px wide under a 200 px max, the width is 200 and the buttons sit
        // at x 0, 80 and 170.
        layout(constraints.constrainWidth(placeables.sumOf { it.width }), height) {
          var xPosition = 0
          placeables.forEach { placeable ->
            placeable.place(xPosition, 0)
            xPosition += placeable.width
          }
        }
      }
    }

    Layout(
      contents = listOf(
        { branchFilter(list, pluginScope, filtersState) },
        { authorFilter(list, pluginScope, filtersState) },
        { pathFilter(list, pluginScope, filtersState) },
      ),
      modifier = Modifier.testData(GitLogViewTestKeys.LogTabFocus, focusNode),
      measurePolicy = measurePolicy,
    )
  }
}

/**
 * Path filter popup content
 */
@Composable
internal fun NoriaContext.pathFilterPopup(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  filtersState: FiltersState,
): TextInputModel {
  val worktree = list.repository.worktree
  // Use the repository's own filesystem implementation
  val filesystem = Filesystem.lookup(worktree.hostId) ?: error("Unable to find FsApi for repository $worktree")
  // Recent paths are stored on the list entity, seeded with the current pathFilter when it is not
  // null.
  val recentPathsState = durableState(list, "recentPathsFilter") { listOfNotNull(list.pathFilter) }
  val recentPaths = read(recentPathsState)
  // errorState goes to onPathFilterChange, and its value selects the error or default input style
  // below.
  val errorState = state { false }

  val textInputModel = textInputModel(
    filtersState.pathFilter,
    onChange = { _, _ ->
      onPathFilterChange(pluginScope, worktree, filesystem, errorState, list, filtersState, recentPaths, recentPathsState)
    }
  )

  val isError = read(errorState)
  val style = when (isError) {
    true -> errorTextInputStyle()
    false -> defaultTextInputStyle()
  }

  // Speed search uses the header input's state as its query, so typing in the header narrows the
  // recent paths, and the first match is selected.
  val listModel = listModel(
    recentPaths.size,
    options = ListViewOptions(
      allowMultipleSelection = false,
      selectFirstItem = true,
      keepSelectionOnUpdate = true,
      speedSearch = SpeedSearchOptions.Custom(
        state { "" },
        textInputModel.state,
        highlightMatches = false,
      ),
      itemSpacing = defaultListItemSpacing(),
    ),
    nodeProvider = { index -> selectRecentPath(pluginScope, list, index) },
    keyProvider = { index -> recentPathItem(recentPaths, worktree, index) },
  )

  listView(
    listModel,
    filterPopupStyleModifier()
      .padding(vertical = 8.dp)
      .focusProperties { canFocus = false },
    header = { TextInput(textInputModel, style = style) },
    focusable = true,
  )

  // Returns the model that drives the header input.
  return textInputModel
}

/**
 * Author filter popup content
 */
@Composable
internal fun NoriaContext.authorFilterPopup(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  filtersState: FiltersState,
) {

  Column(
    filterPopupStyleModifier(),
    Arrangement.Top,
    Alignment.Start,
    true,
  ) {
    val localAuthor = list.repository.gitUser
    // All always comes first. Me is added only when the repository has a git user, and
    // listOfNotNull drops the null otherwise.
    val initialOptions = listOfNotNull(GitAuthorFilter.All, when (localAuthor != null) {
      true -> GitAuthorFilter.Me(localAuthor.name, localAuthor.email)
      false -> null
    })

    // Authors are fetched under memo and listed after the fixed options.
    val fetchedAuthors = memo { fetchAuthorFilters(list, localAuthor) }

    filteringList(
      items = initialOptions + fetchedAuthors,
      hintText = "Author",
      textFn = { authorLabel(it) },
      onConfirm = { selected -> onAuthorFilterChange(pluginScope, initialOptions, list, filtersState, selected) },
    )
  }
}

/**
 * Branches filter popup content
 */
@Composable
internal fun NoriaContext.branchFilterPopup(
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  filtersState: FiltersState,
) {
  val repository = list.repository
  // Local branches are listed before remote ones.
  val allBranches = repository.localBranches() + repository.remoteBranches()

  Column(
    filterPopupStyleModifier(),
    Arrangement.Top,
    Alignment.Start,
    true,
  ) {
    filteringList(
      items = allBranches,
      hintText = "Branch",
      textFn = { branchLabel(repository, it) },
      onConfirm = { selected -> onBranchFilterChange(pluginScope, list, repository, filtersState, selected) },
    )
  }
}

@Composable
private fun NoriaContext.commitDeltasView(
  pluginScope: PluginScope,
  parent: LayoutEntity?,
  commitsList: GitCommitListEntity,
  selectedCommits: List<GitCommitEntity>,
  settings: GitCommitListSettingsEntity,
) {
  // Only the first selected commit is shown. first() throws on an empty list, which gitLogView
  // prevents by checking isNotEmpty.
  val selectedCommit = selectedCommits.first()
  val worktree = commitsList.repository.worktree
  val changesTreeBuilder = GitCommitChangesTreeBuilder()

  // If no changes are found for the commit, the tree is built from an empty file list.
  val files = commitsList.repository.findChanges(selectedCommit)?.changes?.map {
    GitCommitFile(it)
  } ?: emptyList()

  // Whether files are grouped by directory comes from the list settings.
  val changesTree = changesTreeBuilder.build(worktree, files, settings.groupBySettings.byDirectory)

  val commitFilesModel = commitFilesModel(commitsList, changesTree, onClick = { window, items, preview ->
    pluginScope.saga(selectedCommit) {
      commitFilesSaga(items, parent, window, selectedCommit, preview)
    }
  })

  Column(
    Modifier.focusGroup().fillMaxWidth(),
    Arrangement.Top,
    Alignment.Start,
    true,
  ) {
    commitInfo(pluginScope, selectedCommit, settings)

    Spacer(Modifier.height(8.dp))

    // Weight 1 gives the file view the height left over after the info block and the spacer.
    withModifier(Modifier.weight(1f)) {
      commitFilesView(commitFilesModel)
    }
  }
}

@Composable
private fun NoriaContext.commitInfo(pluginScope: PluginScope, commit: GitCommitEntity, settings: GitCommitListSettingsEntity) {
  // The expanded flag is stored on the commit under a key that includes its id.
  val expandedState = durableState(commit, "info-expanded-${commit.id}") { false }
  val expanded = read(expandedState)
  // Throws if the commit's metadata is null.
  val meta = commit.meta!!

  // Caps the info block at 200 dp so the file view keeps the rest of the height.
  withModifier(Modifier.heightIn(max = 200.dp)) {
    Column(
      Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp),
      Arrangement.Top,
      Alignment.Start,
      true,
    ) {
      commitInfoContent(commit, meta, settings, pluginScope, expanded, expandedState)
    }
  }
}

@Composable
private fun NoriaContext.gitLogModel(pluginScope: PluginScope, parent: LayoutEntity?, list: GitCommitListEntity): CommitsModel {
  // fetch sends Unit into this channel, and loadCommits receives each value as a request for the
  // next page.
  val (send, receive) = remember { channels<Unit>() }
  val ref = list.refOrHead()
  val commit = ref.commit()
  // A change in any key cancels the running load and starts a new one, so a filter change written
  // by applyFilters reloads the list.
  LaunchedEffect(list.repository, ref, commit, list.pathFilter, list.authorFilter, list.textFilter) {
    // Runs the loader scoped to these three entities.
    withEntities(list, list.repository, ref) {
      loadCommits(ref, receive, list)
    }
  }

  return commitsModel(
    pluginScope = pluginScope,
    parent = parent,
    commitsList = list,
    commitViewOptions = CommitViewOptions(
      subjectColor = theme[ThemeKeys.TextTertiary],
      compact = true,
      contextMenuProvider = null,
    ),
    selection = list.commitHint?.oid,
    // Asks the loading effect for the next page of commits
    fetch = { send.trySend(Unit) },
  )
}
