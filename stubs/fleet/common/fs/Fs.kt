// Stand-in for the host's fleet.common.fs package: the entity of a workspace root folder shared with the
// front end.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

/** A root folder of the open workspace; the host creates one per folder. */
data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer())
  }
}
