package fleet.git.frontend

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.frontend.settings.queryFrontendSettings
import fleet.schema.common.api.ExactValueValidator
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.enumSetOf

import kotlinx.serialization.builtins.serializer

/**
 * The class to describe Git-related settings in a simple way: list of valid values with a default one.
 *
 * [jsonKey] is a unique setting's identifier.
 */
class GitOption(jsonKey: String, configSchemaKind: ConfigSchemaKind, val default: GitOptionValue, vararg values: GitOptionValue) {
  /**
   * The default is appended, so it always counts as a valid value even when it is not listed in
   * values.
   */
  private val all: List<GitOptionValue> = values.toList() + default

  val settingsKey: SettingsKey<String> = SettingsKey(
    jsonKey = jsonKey,
    default = default.json,
    serializer = String.serializer(),
    false,
    locations = enumSetOf(SettingsLocation.LOCAL),
    configSchemaKind = configSchemaKind
  )

  /**
   * The schema accepts exactly the json strings of the listed values and the default.
   */
  internal val configSchemaValidator : ExactValueValidator = ExactValueValidator(all.map { it.json }.toSet())

  fun querySettings(): GitOptionValue {
    val json = queryFrontendSettings(settingsKey)
    // A stored value that matches no known option falls back to the default instead of failing.
    return all.find { it.json == json } ?: default
  }
}
