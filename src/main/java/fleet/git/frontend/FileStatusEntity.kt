/*
 * Keeps the git staging status of one file as a rhizomedb entity, found by its unique file address
 * and tied to a RepositoryEntity. The staged and unstaged sides each hold a speculative value and
 * a git value, and the public getters choose between them through getStatus. Any of the
 * speculative methods records a pending request id, which makes busy true. persistSpeculativeState
 * stamps the speculative values with an index mtime and clears the request, while
 * clearSpeculativeState copies the git values over the speculative ones.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional

import fleet.api.FileAddress
import fleet.git.protocol.GitFileStatus
import fleet.util.UID

data class FileStatusEntity(override val eid: EID) : Entity {
  val repo: RepositoryEntity by repoAttr
  val address: FileAddress by addressAttr
  val oldAddress: FileAddress? by oldAddressAttr
  /**
   * True from the moment a speculative method stores a request id until persistSpeculativeState or
   * clearSpeculativeState sets it back to null.
   */
  val busy: Boolean get() = getOptional(pendingRequestAttr) != null
  val staged: GitStatusWithTimestamp get() = getStatus(speculativeStaged, gitStaged)
  val unstaged: GitStatusWithTimestamp get() = getStatus(speculativeUnstaged, gitUnstaged)
  private val speculativeStaged: GitStatusWithTimestamp by speculativeStagedAttr
  private val speculativeUnstaged: GitStatusWithTimestamp by speculativeUnstagedAttr
  private val gitStaged: GitStatusWithTimestamp by gitStagedAttr
  private val gitUnstaged: GitStatusWithTimestamp by gitUnstagedAttr

  companion object : EntityType<FileStatusEntity>(FileStatusEntity::class, ::FileStatusEntity) {
    /**
     * Relies on addressAttr being UNIQUE, so at most one entity matches; returns null when no
     * entity has this address.
     */
    fun of(address: FileAddress): FileStatusEntity? = entity(addressAttr, address)

    val repoAttr = requiredRef<RepositoryEntity>("repo", RefFlags.CASCADE_DELETE_BY)
    val addressAttr = requiredValue("address", FileAddress.serializer(), Indexing.UNIQUE)
    val oldAddressAttr = optionalValue("oldAddress", FileAddress.serializer())
    /**
     * Indexed so that entities can be queried by their pending request id.
     */
    val pendingRequestAttr = optionalValue("pendingRequest", UID.serializer(), Indexing.INDEXED)
    val speculativeStagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("speculativeStaged")
    val speculativeUnstagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("speculativeUnstaged")
    val gitStagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("gitStaged")
    val gitUnstagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("gitUnstaged")
  }

  /**
   * When staging, copies the current unstaged status into the speculative staged slot and marks
   * speculative unstaged as Unchanged; unstaging does the reverse. For example, with unstaged
   * Modified and stage=true, speculative staged becomes Modified and speculative unstaged becomes
   * Unchanged. If the source side is already Unchanged nothing moves, but the request id is still
   * stored.
   */
  fun ChangeScope.toggleStatusSpeculative(stage: Boolean, requestId: UID) {
    if (stage && unstaged.status != GitFileStatus.Unchanged) {
      set(speculativeStagedAttr, GitStatusWithTimestamp(unstaged.status))
      set(speculativeUnstagedAttr, GitStatusWithTimestamp(GitFileStatus.Unchanged))
    }

    if (!stage && staged.status != GitFileStatus.Unchanged) {
      set(speculativeUnstagedAttr, GitStatusWithTimestamp(staged.status))
      set(speculativeStagedAttr, GitStatusWithTimestamp(GitFileStatus.Unchanged))
    }

    set(pendingRequestAttr, requestId)
  }

  /**
   * Gives both speculative sides the same status and marks the entity busy.
   */
  fun ChangeScope.setSpeculativeStatus(status: GitFileStatus, requestId: UID) {
    set(pendingRequestAttr, requestId)
    set(speculativeStagedAttr, GitStatusWithTimestamp(status))
    set(speculativeUnstagedAttr, GitStatusWithTimestamp(status))
  }

  /**
   * Stamps both speculative values with indexMTime, so getStatus compares them against the git
   * values at that time, and clears the pending request.
   */
  fun ChangeScope.persistSpeculativeState(indexMTime: Long) {
    set(pendingRequestAttr, null)
    set(speculativeStagedAttr, speculativeStaged.copy(indexMTime = indexMTime))
    set(speculativeUnstagedAttr, speculativeUnstaged.copy(indexMTime = indexMTime))
  }

  /**
   * Copies the git values, timestamps included, into the speculative slots; the tie then makes
   * getStatus return the git values.
   */
  fun ChangeScope.clearSpeculativeState() {
    set(pendingRequestAttr, null)
    set(speculativeStagedAttr, gitStaged.copy())
    set(speculativeUnstagedAttr, gitUnstaged.copy())
  }

  /**
   * Speculative statuses are applied when staging statuses are not known yet from the git process.
   * The status with the newer index modification time wins; on a tie the git status is used.
   */
  private fun getStatus(speculative: GitStatusWithTimestamp, fromGit: GitStatusWithTimestamp) = when {
    // A strict comparison: speculative 6 against git 5 returns speculative, and 5 against 5
    // returns git.
    speculative.indexMTime > fromGit.indexMTime -> speculative
    else -> fromGit
  }
}
