/*
 * Stores a directory diff tab as a database entity with four required attributes: a repository
 * reference, a tooltip string, a directory address and a diff target. The companion declares the
 * attributes, and the properties read them through delegation.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.FileAddress

import kotlinx.serialization.builtins.serializer

data class GitDirectoryDiffTabEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitDirectoryDiffTabEntity>(GitDirectoryDiffTabEntity::class, ::GitDirectoryDiffTabEntity) {
    /**
     * The cascade-delete-by flag ties this tab's lifetime to the referenced repository entity.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)

    val TooltipAttr = requiredValue("tooltip", String.serializer())

    val DirectoryAttr = requiredValue("directory", FileAddress.serializer())

    val TargetAttr = requiredValue("target", GitDiffTarget.serializer())
  }

  val repository by RepositoryAttr
  val tooltip by TooltipAttr
  val directory by DirectoryAttr
  val target by TargetAttr
}
