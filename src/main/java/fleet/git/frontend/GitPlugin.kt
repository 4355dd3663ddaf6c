/*
 * Wires the git frontend into the host editor when the plugin loads. The load method runs global
 * entity setup first, then registers goto providers, tab and directory view types, actions, gutter
 * and interline renderers, two dialogs, pull-policy config schemas, settings, notification
 * categories and a header branch selector. The background reporting, checker, UI worker and git
 * watcher calls come last. Most registrations receive the same pluginScope. The lambdas at the
 * bottom of the file pair a UI label with the git settings group for three settings.
 */
package fleet.git.frontend

import fleet.common.topology.indexContract
import fleet.frontend.dialogRenderer
import fleet.frontend.gutterWidgetRenderer
import fleet.frontend.interlineRenderer
import fleet.frontend.notifications.notificationCategory
import fleet.frontend.settings.SettingBuilder
import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.settings
import fleet.frontend.windowHeaderWidget
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.git.common.GitFeatureProvider
import fleet.git.common.registerGitReports
import fleet.git.common.startGitVersionReporting
import fleet.git.frontend.statistics.startCommercialUseChecker
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.schema.common.api.configSchema

class GitPlugin : Plugin<Unit> {
  /**
   * The companion object is the key, so the class name itself identifies this plugin.
   */
  override val key: Plugin.Key<Unit> = GitPlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // Runs ahead of every registration below.
    initializeGlobalEntities()

    gotoProviderFactory(gitNewBranchFactoryID, GitNewBranchFactory(pluginScope))
    gotoProviderFactory(gitSelectRepoFactoryID, GitSelectRepoFactory(pluginScope))
    gotoProviderFactory(gitSelectRemoteBranchProviderId, GitSelectRemoteBranchProviderFactory(pluginScope))
    gotoProviderFactory(gitCompareWithBranchProviderId, GitCompareWithBranchProviderFactory(pluginScope))
    gotoProviderFactory(gitCompareWithCommitProviderId, GitCompareWithCommitProviderFactory(pluginScope))

    indexContract(GitFeatureProvider)
    registerGitReports()

    registerUndoResolveOperation(pluginScope)
    registerGitChangesTabViewType(pluginScope)
    registerGitHistoryTabViewType(pluginScope)
    registerGitDiffTabViewType(pluginScope)
    registerGitCommitTabViewType(pluginScope)
    registerGitDirectoryViewType(pluginScope)

    registerGitActions(pluginScope)
    registerGitFileContextMenuActions()

    gutterWidgetRenderer(StageGutterWidget::class) { widget, _, _ ->
      renderStagedGutterWidget(pluginScope, widget)
    }

    interlineRenderer(EmptyDiffInterline::class) { interline, meta -> renderEmptyDiffInterline(interline, meta) }

    dialogRenderer(
      gitSetUserDialogKey, {
        // The dialog entity is created only when at least one repository exists, and it lists only
        // the first repository's worktree; with no repository the lambda yields null.
        RepositoryEntity.all().firstOrNull()?.let { repository ->
          new(GitSetUserDialogEntity) {
            it.set(GitSetUserDialogEntity.repositoriesAttr, listOf(repository.worktree))
          }
        }
      }, { dialog, _ -> setUserDialogView(pluginScope, dialog) }
    )

    dialogRenderer(
      gitBranchSetRemoteDialogKey, {
      val repository = RepositoryEntity.all().firstOrNull()
      // The branch is looked up only when the first repository's head is a GitBranchEntity, by
      // passing its refname to findBranch; any other head leaves branch null.
      val branch = repository?.let { repo -> (repo.head as? GitBranchEntity)?.refname?.let { findBranch(repo, it) } }
      // The dialog entity is created only when both the repository and the branch were found;
      // otherwise the lambda yields null.
      repository?.let {
        branch?.let {
          new(GitBranchSetRemoteDialogEntity) {
            it.set(GitBranchSetRemoteDialogEntity.repositoryAttr, repository)
            it.set(GitBranchSetRemoteDialogEntity.branchAttr, branch)
          }
        }
      }
    }, { dialog, _ -> branchSetRemoteDialogView(pluginScope, dialog) }
    )

    // Each pull policy registers its schema kind with the serializer and validator taken from the
    // same setting, so the stored config and its checks follow one definition.
    configSchema(
      GitPullAutoStashPolicyKind,
      gitPullAutoStashPolicy.settingsKey.kSerializer,
      gitPullAutoStashPolicy.configSchemaValidator
    )
    configSchema(
      GitPullFastForwardPolicyKind,
      gitPullFastForwardPolicy.settingsKey.kSerializer,
      gitPullFastForwardPolicy.configSchemaValidator
    )
    configSchema(
      GitPullRebasePolicyKind,
      gitPullRebasePolicy.settingsKey.kSerializer,
      gitPullRebasePolicy.configSchemaValidator
    )

    // Registers every git setting (GitPluginSettingsLoader), each once; the UI labels of the three
    // boolean-style ones come from the builders below.
    settings {
      GitPluginSettingsLoader(this)
    }

    notificationCategory(gitCategory)
    notificationCategory(GitProblemCategory)
    windowHeaderWidget(HeaderBranchSelectorLambda(pluginScope))

    // These start only after all registrations above have run.
    startGitVersionReporting()
    startCommercialUseChecker()
    startUiWorkers(pluginScope)
    watchGit(pluginScope)
  }

  companion object : Plugin.Key<Unit>
}

/**
 * Shown label and settings group for the auto-fetch setting, applied through autoFetchSetting.
 */
private val gitAutoFetchUi: SettingUiBuilder.() -> Unit = {
  presentableName = "Auto-fetch repositories"
  group = SettingsGroups.git
}

/**
 * Applied to a SettingBuilder, it attaches the auto-fetch UI builder through ui().
 */
internal val autoFetchSetting: SettingBuilder.() -> Unit = {
  ui(gitAutoFetchUi)
}

private val gitPushConfirmationUi: SettingUiBuilder.() -> Unit = {
  presentableName = "Show confirmation on push"
  group = SettingsGroups.git
}
/**
 * Attaches the push confirmation UI builder through ui().
 */
internal val confirmPushSetting: SettingBuilder.() -> Unit = {
  ui(gitPushConfirmationUi)
}

private val gitRevertConfirmationUi: SettingUiBuilder.() -> Unit = {
  presentableName = "Show confirmation on revert"
  group = SettingsGroups.git
}
/**
 * Attaches the revert confirmation UI builder through ui().
 */
internal val confirmRevertSetting: SettingBuilder.() -> Unit = {
  ui(gitRevertConfirmationUi)
}
