// Stand-in for the host's fleet.schema.protocol package: config schema kinds and value schemas.
package fleet.schema.protocol

/** Names a config schema; plugins declare objects implementing it. */
interface ConfigSchemaKind

/** The values a config entry may hold. */
sealed class ConfigSchema {
  data class DoubleRange(val min: Double, val max: Double) : ConfigSchema()
}
