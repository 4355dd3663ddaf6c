/*
 * Builds the Git branches popup by merging one or more repository discovery results into one list
 * of popup items, with separators between repositories, and rendering it in a menu that supports
 * submenus. Each branch row collects the action context beneath it, so that hovering can build a
 * per-branch submenu from that context. Head, local and remote branches get different submenus.
 * Every Git action in them puts the repository and usually the branch ref into the action context,
 * so the triggered action knows its target. In-progress repository operations are mapped to header
 * data with a title, a status line and a warning icon.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.actionContextCollector
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.components.ActiveSubmenuState
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.MenuSearchOptions
import fleet.compose.theme.components.MenuWithSubmenu
import fleet.compose.theme.components.buildMenu
import fleet.compose.theme.components.groupItemCell
import fleet.compose.theme.components.submenuCell
import fleet.compose.theme.components.submenuOnHoverCell
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.ui.triggers.GitActionId
import fleet.git.frontend.GitDataKeys.branchRef
import fleet.git.frontend.GitDataKeys.repositoryEntityKey
import fleet.git.protocol.VcsBranch
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ThemeKey
import noria.model.performAction
import noria.ui.components.list.ListItemOpts
import noria.ui.components.textInputModel
import noria.ui.withModifier

internal const val localBranchesLimit = 3

@Composable
private fun NoriaContext.getGitBranchesPopupModifier(): Modifier {
  // Width is kept between 140 and 400 dp and height is capped at 400 dp. The theme's default popup
  // modifier is chained after these constraints.
  return Modifier
    .widthIn(min = 140.dp, max = 400.dp)
    .heightIn(max = 400.dp)
    .then(defaultPopupModifier)
}

@Composable
fun NoriaContext.GitBranchesPopup(pluginScope: PluginScope, discoveryResults: List<DiscoveryResult>) {
  // This is true only when more than one repository was discovered. It is passed to each
  // discovery's items(), so the item list can differ when several repositories share the popup.
  val flatten = discoveryResults.size > 1
  val popupItems = ArrayList<GitBranchesPopupItem>()
  discoveryResults.forEach { discovery ->
    // a separator goes only between repositories that already contributed items
    if (popupItems.isNotEmpty()) {
      popupItems.add(GitBranchesPopupItem.RepositoriesSeparator)
    }
    popupItems.addAll(discovery.items(flatten))
  }
  // The merged popup is shown without a search bar.
  GitBranchesMenu(pluginScope, items = popupItems, searchable = false)
}

@Composable
internal fun NoriaContext.GitBranchesMenu(pluginScope: PluginScope, items: List<GitBranchesPopupItem>, searchable: Boolean) {
  // Search options are built only when searchable is set. Each edit in the search field then calls
  // gitBranchesMenuSearchHandler.
  MenuWithSubmenu(
    itemsCount = items.size,
    modifier = getGitBranchesPopupModifier(),
    searchOptions = if (searchable) MenuSearchOptions(
      searchPlaceholderText = "Search",
      searchBarState = textInputModel(onValueChanged = { gitBranchesMenuSearchHandler() })
    ) else null,
    false,
    submenuBuilder = gitBranchesMenuSubmenuBuilder(pluginScope),
    content = gitBranchesMenuItems(items, pluginScope),
  )
}

@Composable
internal fun NoriaContext.branchItemCell(
  key: Int,
  opts: ListItemOpts,
  enabled: Boolean,
  name: String,
  description: String? = null,
  tooltip: String? = null,
  icon: ThemeKey<String>? = null,
  indent: Boolean = false,
  submenuState: MutableState<ActiveSubmenuState?>,
  submenuBuilder: ((actionContext: ActionContext) -> List<MenuItem>)? = null,
) {
  // remember keeps the same collector across recompositions. The context gathered by the modifier
  // below is therefore still available when the submenu is built later.
  val actionContextCollector: ActionContextCollector = remember { ActionContextCollector() }
  // Every row checks the shared submenu state. Only the row whose key matches the active submenu
  // key counts as hovered.
  val isHovered = submenuState.value?.key == key
  withModifier(Modifier.actionContextCollector(actionContextCollector)) {
    // A disabled row is never shown as active, even when hovered. A row without a submenu builder
    // gets no submenu action.
    submenuCell(
      enabled && isHovered,
      false,
      submenuState,
      { branchItemCellAction(isHovered, submenuState, opts, name, enabled, description, tooltip, icon, indent, key) },
      if (submenuBuilder != null) branchItemSubmenuAction(
        submenuBuilder = submenuBuilder,
        actionContextCollector = actionContextCollector
      ) else null,
    )
  }
}

@Composable
internal fun NoriaContext.submenuItemCell(
  key: Int,
  opts: ListItemOpts,
  name: String,
  submenuState: MutableState<ActiveSubmenuState?>,
  submenuRenderer: () -> Unit,
) {
  // The group row is always enabled and marked as having a submenu. Opening on hover and rendering
  // the submenu are handled by submenuOnHoverCell with the given renderer.
  submenuOnHoverCell(
    key = key,
    opts = opts,
    enabled = true,
    itemCanParticipateInSubmenu = true,
    submenuState = submenuState,
    content = {
      groupItemCell(
        title = name,
        enabled = true,
        hasSubmenu = true,
        opts = it,
        content = submenuItemContent(),
      )
    },
    submenuRenderer = submenuRenderer,
  )
}

/**
 * The title is the branch's presentable name in single quotes. The new branch starts from that
 * name and the branch's commit oid.
 */
private fun newBranchFromHereAction(pluginScope: PluginScope, repository: RepositoryEntity, branch: VcsBranch): MenuItem {
  return newBranchFromHereAction(
    pluginScope = pluginScope,
    repository = repository,
    title = "'${branch.presentable()}'",
    branchStart = GitNewBranchStart(branch.presentable(), branch.oid.oid),
  )
}

@Composable
private fun NoriaContext.fetchAction(actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch): MenuItem {
  // Fetch targets one branch: the repository and the branch refname are added to the caller's
  // context.
  return actionMenuItem(
    actionId = GitActionId.GitFetch.id,
    actionContext = actionContext.put(repositoryEntityKey, repository).put(branchRef, branch.refname),
    text = "Fetch",
  )
}

@Composable
private fun NoriaContext.pushAction(actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch, showShortcut: Boolean): MenuItem {
  // The description shows how many commits the branch is ahead. For example, ahead 0 gives no
  // text, 1 gives "1 Commit" and 5 gives "5 Commits".
  return actionMenuItem(
    actionId = GitActionId.GitPush.id,
    actionContext = actionContext.put(repositoryEntityKey, repository).put(branchRef, branch.refname),
    text = "Push",
    description = makeCommitsCountDescription(branch.ahead),
    showShortcut = showShortcut,
  )
}

@Composable
private fun NoriaContext.pullAction(actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch): MenuItem {
  // The description counts commits behind, formatted the same way as Push uses the ahead count.
  return actionMenuItem(
    actionId = GitActionId.GitPull.id,
    actionContext = actionContext.put(repositoryEntityKey, repository).put(branchRef, branch.refname),
    text = "Pull",
    description = makeCommitsCountDescription(branch.behind),
  )
}

@Composable
private fun NoriaContext.pullAndPushAction(actionContext: ActionContext, repository: RepositoryEntity): MenuItem {
  // Only the repository is added to the context, with no branch ref, so this action is scoped to
  // the repository.
  return actionMenuItem(
    actionId = GitActionId.GitPullNPush.id,
    actionContext = actionContext.put(repositoryEntityKey, repository),
    text = "Pull & Push",
  )
}

@Composable
internal fun NoriaContext.buildHeadBranchActionsMenu(actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch): List<MenuItem> {
  // This menu is for the head branch. It is the only one whose Push item shows its shortcut, and
  // the only one with Pull and Pull & Push.
  return buildMenu(buildList<MenuItem> {
    add(pushAction(actionContext, repository, branch, showShortcut = true))
    add(pullAction(actionContext, repository, branch))
    add(pullAndPushAction(actionContext, repository))
    add(fetchAction(actionContext, repository, branch))
  })
}

@Composable
internal fun NoriaContext.buildLocalBranchActionsMenu(
  pluginScope: PluginScope,
  actionContext: ActionContext,
  repository: RepositoryEntity,
  branch: VcsBranch,
): List<MenuItem> {
  // Local branch menu: branch-creation and comparison items first, then Push (shortcut hidden) and
  // Fetch, then Delete last. Separators split the three groups.
  return buildMenu(buildList<MenuItem?> {
    add(newBranchFromHereAction(pluginScope, repository, branch))
    add(compareWithCurrentBranchAction(actionContext, repository, branch.presentable(), branch.oid))
    add(showDiffWithWorkingTreeAction(actionContext, repository, branch.presentable(), branch.oid))
    add(MenuItem.Separator)
    add(pushAction(actionContext, repository, branch, showShortcut = false))
    add(fetchAction(actionContext, repository, branch))
    add(MenuItem.Separator)
    // Delete uses a danger background. On trigger it takes the context passed at invocation time
    // (it), not the actionContext captured when the menu was built, and adds the repository and
    // branch ref before running GitDeleteBranch.
    add(
      MenuItem.Action(
        text = "Delete",
        backgroundStyle = ThemeKeys.dangerousButtonBackgroundDefault,
        onAction = {
          performAction(
            actionContext = it
              .put(repositoryEntityKey, repository)
              .put(branchRef, branch.refname),
            actionId = GitActionId.GitDeleteBranch.id
          )
        }
      )
    )
  })
}

@Composable
internal fun NoriaContext.buildRemoteBranchActionsMenu(
  pluginScope: PluginScope, actionContext: ActionContext, repository: RepositoryEntity, branch: VcsBranch,
): List<MenuItem> {
  // Remote branches get only the new-branch and comparison items, with no push, fetch or delete.
  return buildMenu(buildList<MenuItem?> {
    add(newBranchFromHereAction(pluginScope, repository, branch))
    add(compareWithCurrentBranchAction(actionContext, repository, branch.presentable(), branch.oid))
    add(showDiffWithWorkingTreeAction(actionContext, repository, branch.presentable(), branch.oid))
  })
}

/**
 * The item stores the refname and a provider lambda instead of a built menu. The local actions
 * menu is therefore built only when the provider is called with a scope, context, repository and
 * branch.
 */
internal fun VcsBranch.toBranchesPopupLocalItem(repository: RepositoryEntity, indent: Boolean): GitBranchesPopupItem {
  return GitBranchesPopupItem.BranchItem(
    repository = repository,
    headRefName = refname,
    indent = indent,
    menuItemProvider = { scope, context, repo, vcsBranch ->
      buildLocalBranchActionsMenu(scope, context, repo, vcsBranch)
    },
  )
}

/**
 * Remote items are never indented, unlike local items, whose indent is chosen by the caller.
 */
internal fun VcsBranch.toBranchesPopupRemoteItem(repository: RepositoryEntity): GitBranchesPopupItem {
  return GitBranchesPopupItem.BranchItem(
    repository = repository,
    headRefName = refname,
    indent = false,
    menuItemProvider = { scope, context, repo, vcsBranch ->
      buildRemoteBranchActionsMenu(scope, context, repo, vcsBranch)
    },
  )
}

/**
 * The ahead and behind counts are shown side by side. For example, ahead 2 and behind 1 give "↑2
 * ↓1".
 */
internal fun branchesPopupItemDescription(branch: VcsBranch) = "↑${branch.ahead} ↓${branch.behind}"

/**
 * Zero commits gives an empty description. Exactly one uses the singular "Commit".
 */
private fun makeCommitsCountDescription(n: Long) = when (n) {
  0L -> ""
  1L -> "1 Commit"
  else -> "$n Commits"
}

internal fun InProgressOperation.toHeaderData(): HeaderData {
  // The when is exhaustive over the four operation kinds, and each maps to the warning icon.
  // Cherry-pick and revert titles include the commit's short id.
  return when (this) {
    is InProgressOperation.CherryPick -> {
      HeaderData(
        title = "Cherry-picking ${commit.short}",
        status = "Cherry-pick is in progress",
        icon = IconKeys.warning
      )
    }
    is InProgressOperation.Revert -> {
      HeaderData(
        title = "Reverting ${commit.short}",
        status = "Revert is in progress",
        icon = IconKeys.warning
      )
    }
    is InProgressOperation.Merge -> {
      HeaderData(
        title = "Merging",
        status = "Merge is in progress",
        icon = IconKeys.warning
      )
    }
    is InProgressOperation.Rebase -> {
      // The rebased branch name is shown when known; otherwise the title is just "Rebasing".
      HeaderData(
        title = if (headName != null) "Rebasing $headName" else "Rebasing",
        status = "Rebase is in progress",
        icon = IconKeys.warning
      )
    }
  }
}
