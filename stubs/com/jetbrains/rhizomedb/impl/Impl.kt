// Stand-in for the host's com.jetbrains.rhizomedb.impl package: the provider through which plugins
// list their entity types.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
