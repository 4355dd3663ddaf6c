/*
 * Draws a directory diff tab, either as a tree of changed items or as a placeholder message.
 * Clicking items starts a saga that navigates to a revision diff tab. That tab gets this tab's
 * tooltip, directory and target, and only the clicked files are expanded.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.api.name
import fleet.diff.frontend.ChangedItem
import fleet.diff.frontend.changesTreeView
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.layout.defaultPlaceholderAlignment
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.NoriaContext
import noria.ui.withModifier
import noria.ui.components.tree.TreeItem

@Composable
fun NoriaContext.gitDirectoryDiffView(
    pluginScope: PluginScope,
    tab: GitDirectoryDiffTabEntity,
    tree: List<TreeItem<ChangedItem>>,
) {
  // The click callback receives the target window, the selected items and a preview flag, and it
  // turns them into navigation.
  val commitFilesModel = commitFilesModel(
    tab, tree,
    onClick = { window, items, preview ->
      pluginScope.saga(tab) {
        // A preview click opens an ephemeral tab without taking focus, while a normal click opens
        // a lasting tab and requests focus.
        val showOpts = ShowOpts(
          entity = tab.viewEntity(),
          targetWindow = window,
          ephemeral = preview,
          requestFocus = !preview,
        )
        navigate(
          viewType = gitRevisionDiffTabViewType,
          viewArgs = GitRevisionDiffTabLocation(
            title = "Diff",
            tooltip = tab.tooltip,
            repository = null,
            directory = tab.directory,
            target = tab.target,
            expand = Expand.Items(items.mapNotNull { it.fileAddress })
          ),
          showOpts = showOpts,
        )
      }
    }
  )

  // Passing the box's minimum constraints down makes the tree fill the whole tab.
  Box(Modifier.focusGroup().fillMaxSize(), propagateMinConstraints = true) {
    changesTreeView(commitFilesModel, emptyList())
  }
}

@Composable
fun NoriaContext.emptyDirectoryDiffView(tab: GitDirectoryDiffTabEntity) {
  withModifier(Modifier.background(theme[ThemeKeys.islandBackground])) {
    defaultPlaceholderAlignment {
      UiText(
        text = "No files with differences found in ${tab.directory.name}",
        color = theme[ThemeKeys.textTertiary],
        paragraphStyle = NoriaParagraphStyle.multiline
      )
    }
  }
}
