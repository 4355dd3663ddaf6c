package fleet.git.common

import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.serializer

/**
 * The plugin's settings. Each key has its default and serializer.
 */
object GitSettings {
  /** When set, repositories are not searched for in the workspace on their own. */
  val discoverGitManually: SettingsKey<Boolean> =
    SettingsKey("git.discoverGitManually", false, Boolean.serializer())
}
