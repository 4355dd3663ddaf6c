/*
 * Declares a rhizomedb entity type with one attribute, a list of file addresses, which the entity
 * reads through a delegated property.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import kotlinx.serialization.builtins.ListSerializer

data class GitSetUserDialogEntity(override val eid: EID): Entity {
  companion object: EntityType<GitSetUserDialogEntity>(GitSetUserDialogEntity::class, ::GitSetUserDialogEntity) {
    /**
     * Being required, this value is present on every such entity and is serialized as a list of
     * FileAddress.
     */
    val repositoriesAttr = Attributes.requiredValue("repositories", ListSerializer(FileAddress.serializer()))
  }

  val repositories: List<FileAddress> by repositoriesAttr
}
