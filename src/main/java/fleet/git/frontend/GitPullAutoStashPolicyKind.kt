/*
 * Member-less ConfigSchemaKind singleton, used as a schema-kind identifier by reference.
 */
package fleet.git.frontend

import fleet.schema.protocol.ConfigSchemaKind

object GitPullAutoStashPolicyKind : ConfigSchemaKind
