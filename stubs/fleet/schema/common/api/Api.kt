// Stand-in for the host's fleet.schema.common.api package: registration of config schemas and their
// validators.
package fleet.schema.common.api

import fleet.kernel.plugins.ContributionScope
import fleet.schema.protocol.ConfigSchemaKind
import kotlinx.serialization.KSerializer

/** Accepts exactly the given (JSON) values. */
class ExactValueValidator(val values: Set<String>)

/** Registers the schema [kind]: its values are read with [serializer] and checked by [validator]. */
fun <T> ContributionScope.configSchema(kind: ConfigSchemaKind, serializer: KSerializer<T>, validator: ExactValueValidator) {
  register("configSchema", Triple(kind, serializer, validator))
}
