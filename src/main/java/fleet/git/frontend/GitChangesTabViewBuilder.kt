/*
 * Configures the Git changes view for one tab entity and returns its renderer. It marks the view
 * save-sensitive and sets its closing, navigation and location behaviour from lambdas bound to the
 * tab. The renderer rereads the tab's selected repository and sync lists, and the first shared
 * workspace root, each time it runs. It shows a clone or create-repository placeholder until all
 * three are present, and the changes view after that.
 */
package fleet.git.frontend

import fleet.frontend.navigation.Renderer
import fleet.frontend.navigation.ViewBuilder
import fleet.frontend.navigation.ViewHandle
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope

internal class GitChangesTabViewBuilder(
  private val tab: GitChangesTabEntity,
  private val pluginScope: PluginScope,
) : (ViewBuilder<GitChangesTabLocation>, ViewHandle<GitChangesTabLocation>) -> Renderer {

  override operator fun invoke(view: ViewBuilder<GitChangesTabLocation>, handle: ViewHandle<GitChangesTabLocation>): Renderer {
    view.saveSensitive = true
    view.closingPolicy { canBeAutomaticallyClosed(canBeAutomaticallyClosedCheck) }
    view.navigationSupport(navigationSupportLambda(tab = tab))
    view.currentLocation(currentLocationLambda(tab = tab))
    view.persistentLocation(persistentLocationLambda(tab = tab))
    return view.Renderer {
      val selectedRepository = tab.selectedRepository
      val syncLists = tab.syncLists
      // Only the first workspace root is checked, and when there is none the clone prompt is shown
      // ahead of the repository checks.
      val workspace = SharedWorkspaceRootEntity.all().firstOrNull()
      // Shows a placeholder until a workspace, a selected repository and its sync lists exist
      if (workspace == null) {
        uninitializedRepositoryPlaceholder(
          IconKeys.Vcs.vcs,
          "Git",
          "Clone Git repository to start working on your workspace",
          GitActionId.GitClone,
          "Clone..."
        )
      }
      else if (selectedRepository == null) {
        uninitializedRepositoryPlaceholder(
          IconKeys.Vcs.vcs,
          "Git",
          "Create repository to add Git support to your project",
          GitActionId.GitInit,
          "Create Repository"
        )
      }
      else if (syncLists == null) {
        // A selected repository without sync lists, as right after createEmptyGitChangesTab, gets
        // the same create-repository prompt as having no repository.
        uninitializedRepositoryPlaceholder(
          IconKeys.Vcs.vcs,
          "Git",
          "Create repository to add Git support to your project",
          GitActionId.GitInit,
          "Create Repository"
        )
      }
      else {
        changesView(pluginScope, tab, syncLists)
      }
    }
  }
}
