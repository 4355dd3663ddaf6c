/*
 * Declares the shared shape of git ref entities: each links to a required repository and can
 * report its commit, protocol ref and display text.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import fleet.git.protocol.GitRef

interface GitRefEntity : Entity {
  fun commit(): GitCommitEntity?

  fun asRef(): GitRef

  fun presentable(): String

  /**
   * Read from repositoryAttr on each access rather than held in a field.
   */
  val repository: RepositoryEntity
    get() = this.getRequired(repositoryAttr)

  companion object : Mixin<GitRefEntity>(GitRefEntity::class) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
  }
}
