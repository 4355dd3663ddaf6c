/*
 * Builds the window header's branch selector. A memoized widget is derived from the discovered
 * repositories and the discovery status. A per-window database cell records whether the branches
 * popup is open. A row hosts the popup button. When nothing is discovered and nothing failed, the
 * header shows a detecting widget while discovery runs, or returns early and renders nothing.
 */
package fleet.git.frontend

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.layout.hasModalDialogs
import fleet.frontend.ui.db.dbCell
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.ui.layout.window.LocalWindowLayoutEntity
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.RepositoryDiscoveryStatus
import fleet.kernel.plugins.PluginScope

import kotlin.io.path.name

import noria.NoriaContext
import noria.memo
import noria.model.ThemeKey
import noria.ui.components.IslandsLayoutLocals
import noria.ui.components.MainToolbar
import noria.ui.withModifier

@Composable
fun NoriaContext.branchSelector(pluginScope: PluginScope) {
    val discoveryState = RepositoryDiscoveryState.single()
    // keyed by what it shows, so the header follows checkouts and operations
    val widget = memo(repositories().map(::resultDetails), discoveryState.repositoryStatus, LastFocusedRepo.address) {
        val repos = repositories()
        when {
            // No repositories and no failed discovery: show progress while discovery runs, otherwise nothing
            repos.isEmpty() && discoveryState.repositoryStatus.none { it.value is RepositoryDiscoveryStatus.Failed } ->
                if (discoveryState.repositoryStatus.any { it.value is RepositoryDiscoveryStatus.InProgress }) DetectingGitWidget else null
            else -> {
                val successes = memo {
                    // Repositories whose result details are null are dropped from the successes.
                    repos.mapNotNull { repository ->
                        resultDetails(repository)?.let { resultDetails ->
                            DiscoveryResult.Success(
                                gitRepository = repository,
                                branch = resultDetails.resultBranch,
                                gitIcon = resultDetails.gitIcon,
                                url = resultDetails.url
                            )
                        }
                    }
                }
                val failures = memo {
                    // Only Failed statuses produce entries and InProgress paths are skipped. The
                    // folder name becomes the display name, so a failed path /work/app yields
                    // Failure("app", errorText, path).
                    discoveryState.repositoryStatus.toList().mapNotNull { (path, status) ->
                        when (status) {
                            is RepositoryDiscoveryStatus.Failed -> {
                                val errorText = status.error.text
                                val repositoryName = path.name
                                DiscoveryResult.Failure(repositoryName, errorText, path)
                            }
                            RepositoryDiscoveryStatus.InProgress -> {
                                null
                            }
                        }
                    }
                }
                val lastFocusedRepo = memo { LastFocusedRepo.address }
                // Failures always come first. Successes are then sorted on a boolean where false
                // orders before true, so the repository whose git dir equals the last-focused
                // address leads and ties fall back to git dir order. For dirs b, a, c with c last
                // focused, the order is c, a, b.
                val discovered = memo {
                    failures + successes.sortedWith(
                        compareBy<DiscoveryResult.Success> {
                            it.gitRepository.gitDir.value != lastFocusedRepo
                        }.thenBy { it.gitRepository.gitDir.value })
                }
                // The first entry supplies the header data. It is a failure if any exist,
                // otherwise the preferred repository. The whole list backs the popup.
                GitBranchesWidget(discovered.first().toHeaderData(), discovered)
            }
        }
    } ?: return
    val window = getCurrent(LocalWindowEntity)
    // Reading gives the shown flag of this window's selector entity, or false when there is none.
    // Writing true updates or creates that entity, and writing false deletes it, so a closed popup
    // leaves no entity behind.
    val branchesPopupShownState = dbCell({
        val entity = GitBranchSelectorEntity.byWindow(window)
        entity?.shown ?: false
    }, { shown ->
        if (shown) {
            val selector = GitBranchSelectorEntity.byWindow(window)
            if (selector != null) {
                set(selector, GitBranchSelectorEntity.ShownAttr, true)
            } else {
                new(GitBranchSelectorEntity) {
                    it.set(GitBranchSelectorEntity.WindowAttr, window)
                    it.set(GitBranchSelectorEntity.ShownAttr, true)
                }
            }
        } else {
            GitBranchSelectorEntity.byWindow(window)?.let { delete(it) }
        }
    })
    Row(verticalAlignment = Alignment.CenterVertically, content = {
        if (getCurrent(IslandsLayoutLocals.LocalMainToolbarStyle) == MainToolbar.New) {
            val isModalDialogOpen = hasModalDialogs(getCurrent(LocalWindowLayoutEntity))
            Spacer(Modifier.width(2.dp))
            Icon(
                iconKey = ThemeKey("icons.vcs.branch"),
                overrideThemeValues = mapOf(
                    "icon" to if (isModalDialogOpen) theme.get(ThemeKeys.GhostButtonOffTextDisabled) else theme.get(ThemeKeys.GhostButtonOffTextDefault)
                )
            )
            Spacer(Modifier.width(2.dp))
        }
        withModifier(Modifier.focusGroup()) {
            // The popup body and the title row both take the same widget, so they always describe
            // the same discovery results.
            headerPopupButton(branchesPopupShownState, HeaderPopupButtonContent(widget, pluginScope)) { colors ->
                Row(content = HeaderTitleRowContent(widget, colors))
            }
        }
    })
}
