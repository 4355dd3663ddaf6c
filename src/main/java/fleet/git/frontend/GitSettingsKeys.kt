/*
 * Declares the Git frontend settings keys. Each key has a string id, a default value, a
 * serializer, a false flag and LOCAL as its only storage location. The object is built on first
 * access, so any default that comes from a call is fixed at that moment.
 */
package fleet.git.frontend

import fleet.common.document.AutoSaveState
import fleet.common.document.autoSaveSettingKey
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.frontend.isInternalMode
import fleet.frontend.settings.queryFrontendSettings
import fleet.schema.protocol.ConfigSchema
import fleet.util.enumSetOf

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal object GitSettingsKeys {
  val autoFetch =
    SettingsKey("git.autoFetch", true, Boolean.serializer(), false, locations = enumSetOf(SettingsLocation.LOCAL))
  /**
   * The schema accepts any value of at least 0.5 and has no upper bound, and the default of 15.0
   * lies in that range.
   */
  val fetchInterval =
    SettingsKey("git.fetchInterval", 15.0, Double.serializer(), false, locations = enumSetOf(SettingsLocation.LOCAL),
                schema = ConfigSchema.DoubleRange(min = 0.5, max = Double.POSITIVE_INFINITY))
  val confirmRevert = SettingsKey("git.revert.confirm", true, Boolean.serializer(), false, locations = enumSetOf(SettingsLocation.LOCAL))
  val confirmPush = SettingsKey("git.push.confirm", true, Boolean.serializer(), false, locations = enumSetOf(SettingsLocation.LOCAL))
  val userMapping =
    SettingsKey("git.user", mapOf<String, String>(), MapSerializer(String.serializer(), String.serializer()), false,
                locations = enumSetOf(SettingsLocation.LOCAL))
  /**
   * The default copies the general auto-save setting as it stands when this object is initialized,
   * so later changes to that setting do not move this default.
   */
  val autoSaveOnStage = SettingsKey("git.autoSaveOnStage", queryFrontendSettings(autoSaveSettingKey), AutoSaveState.serializer(), false,
                                    locations = enumSetOf(SettingsLocation.LOCAL))
  val enable3WayDiffView = SettingsKey("git.enable3WayDiffView", isInternalMode(), Boolean.serializer(), false,
                                       locations = enumSetOf(SettingsLocation.LOCAL))
}
