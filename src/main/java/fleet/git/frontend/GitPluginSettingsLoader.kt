/*
 * Registers Git settings with a SettingsRegistrar when invoked as a function, so the object can be
 * passed wherever a registrar callback is accepted. Keys are registered either plainly or with a
 * prebuilt definition, and the fetch interval gets an inline UI block tied to auto-fetch. A final
 * call fixes the display order inside the Git group.
 */
package fleet.git.frontend

import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.settings.SettingsDependency
import fleet.frontend.settings.SettingsDependencyAlignment
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar
import fleet.frontend.settings.SettingsUnits
import fleet.git.common.GitSettings
import fleet.plugins.misc.frontend.settings.propertiesOrderForGroup

object GitPluginSettingsLoader : (SettingsRegistrar) -> Unit {
  override fun invoke(settings: SettingsRegistrar) {
    // The three pull policies register only their settingsKey, with no extra definition attached.
    listOf(gitPullAutoStashPolicy, gitPullFastForwardPolicy, gitPullRebasePolicy).forEach { policy ->
      settings.setting(policy.settingsKey)
    }
    settings.setting(GitSettingsKeys.autoFetch, autoFetchSetting)
    settings.setting(GitSettingsKeys.autoSaveOnStage)
    settings.setting(GitSettingsKeys.confirmPush, confirmPushSetting)
    settings.setting(GitSettingsKeys.confirmRevert, confirmRevertSetting)
    settings.setting(GitSettings.discoverGitManually)
    // Shown in minutes; the dependency predicate passes the auto-fetch value through unchanged, so
    // only true enables this field.
    settings.setting(GitSettingsKeys.fetchInterval) {
      ui {
        presentableName = "Auto-fetch interval"
        group = SettingsGroups.git
        units = SettingsUnits.MINUTES
        // Editable only while auto-fetch is enabled
        dependency = SettingsDependency(
          GitSettingsKeys.autoFetch,
          predicate = { it },
          alignment = SettingsDependencyAlignment.FROM_CHECKBOX_TO_TEXT_INPUT,
        )
      }
    }
    settings.setting(GitSettingsKeys.userMapping)
    settings.setting(GitSettingsKeys.enable3WayDiffView)

    // Orders the listed keys within the Git group, including showLineStatus from the editor
    // rendering settings.
    settings.propertiesOrderForGroup(SettingsGroups.git, listOf(
      GitSettingsKeys.autoFetch,
      GitSettingsKeys.fetchInterval,
      EditorRenderingSettingsKeys.showLineStatus,
      GitSettingsKeys.confirmPush,
      GitSettingsKeys.confirmRevert,
    ))
  }
}
