// Stand-in for the host's fleet.common.settings package: typed settings keys with their default value,
// serializer, storage locations and config schema.
package fleet.common.settings

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import fleet.util.EnumSet
import fleet.util.enumSetOf
import kotlinx.serialization.KSerializer

enum class SettingsLocation { LOCAL }

/**
 * A setting stored under [jsonKey]; [default] is its value until set. [hidden] keeps it out of the
 * settings UI; [configSchemaKind] / [schema] describe the values the config file may hold.
 */
class SettingsKey<T>(
  val jsonKey: String,
  val default: T,
  val serializer: KSerializer<T>,
  val hidden: Boolean = false,
  val locations: EnumSet<SettingsLocation> = enumSetOf(SettingsLocation.LOCAL),
  val configSchemaKind: ConfigSchemaKind? = null,
  val schema: ConfigSchema? = null,
) {
  val kSerializer: KSerializer<T> get() = serializer

  override fun toString(): String = jsonKey
}
