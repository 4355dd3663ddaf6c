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
  val repo: RepositoryEntity by RepoAttr
  val address: FileAddress by AddressAttr
  val oldAddress: FileAddress? by OldAddressAttr
  /**
   * A file counts as busy while a request id is pending, from a speculative change until persist
   * or clear resets it.
   */
  val busy: Boolean get() = getOptional(PendingRequestAttr) != null
  val staged: GitStatusWithTimestamp get() = getStatus(speculativeStaged, gitStaged)
  val unstaged: GitStatusWithTimestamp get() = getStatus(speculativeUnstaged, gitUnstaged)
  private val speculativeStaged: GitStatusWithTimestamp by SpeculativeStagedAttr
  private val speculativeUnstaged: GitStatusWithTimestamp by SpeculativeUnstagedAttr
  private val gitStaged: GitStatusWithTimestamp by GitStagedAttr
  private val gitUnstaged: GitStatusWithTimestamp by GitUnstagedAttr

  companion object : EntityType<FileStatusEntity>(FileStatusEntity::class, ::FileStatusEntity) {
    fun of(address: FileAddress): FileStatusEntity? = entity(AddressAttr, address)

    /**
     * Deleting the repository deletes its file statuses too.
     */
    val RepoAttr = requiredRef<RepositoryEntity>("repo", RefFlags.CASCADE_DELETE_BY)
    /**
     * Unique index, so each address maps to at most one entity and lookups by address return a
     * single match.
     */
    val AddressAttr = requiredValue("address", FileAddress.serializer(), Indexing.UNIQUE)
    val OldAddressAttr = optionalValue("oldAddress", FileAddress.serializer())
    val PendingRequestAttr = optionalValue("pendingRequest", UID.serializer(), Indexing.INDEXED)
    val SpeculativeStagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("speculativeStaged")
    val SpeculativeUnstagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("speculativeUnstaged")
    val GitStagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("gitStaged")
    val GitUnstagedAttr = requiredTransient<FileStatusEntity, GitStatusWithTimestamp>("gitUnstaged")
  }

  fun ChangeScope.toggleStatusSpeculative(stage: Boolean, requestId: UID) {
    // Staging moves the current unstaged status into staged; an already unchanged unstaged side
    // leaves both speculative values untouched.
    if (stage && unstaged.status != GitFileStatus.Unchanged) {
      set(SpeculativeStagedAttr, GitStatusWithTimestamp(unstaged.status))
      set(SpeculativeUnstagedAttr, GitStatusWithTimestamp(GitFileStatus.Unchanged))
    }

    // Unstaging mirrors this, moving the staged status into unstaged.
    if (!stage && staged.status != GitFileStatus.Unchanged) {
      set(SpeculativeUnstagedAttr, GitStatusWithTimestamp(staged.status))
      set(SpeculativeStagedAttr, GitStatusWithTimestamp(GitFileStatus.Unchanged))
    }

    set(PendingRequestAttr, requestId)
  }

  fun ChangeScope.setSpeculativeStatus(status: GitFileStatus, requestId: UID) {
    set(PendingRequestAttr, requestId)
    set(SpeculativeStagedAttr, GitStatusWithTimestamp(status))
    set(SpeculativeUnstagedAttr, GitStatusWithTimestamp(status))
  }

  /**
   * Stamping the speculative values with the index time lets them keep winning until git reports a
   * newer index.
   */
  fun ChangeScope.persistSpeculativeState(indexMTime: Long) {
    set(PendingRequestAttr, null)
    set(SpeculativeStagedAttr, speculativeStaged.copy(indexMTime = indexMTime))
    set(SpeculativeUnstagedAttr, speculativeUnstaged.copy(indexMTime = indexMTime))
  }

  /**
   * Copying the git values gives equal timestamps, so the git status wins from here on.
   */
  fun ChangeScope.clearSpeculativeState() {
    set(PendingRequestAttr, null)
    set(SpeculativeStagedAttr, gitStaged.copy())
    set(SpeculativeUnstagedAttr, gitUnstaged.copy())
  }

  /**
   * Speculative statuses are applied when staging statuses are not known yet from the git process.
   * The status with the newer index modification time wins; on a tie the git status is used.
   */
  private fun getStatus(speculative: GitStatusWithTimestamp, fromGit: GitStatusWithTimestamp) = when {
    // Strictly greater, so a speculative status only overrides git when its index time is newer;
    // on a tie git wins.
    speculative.indexMTime > fromGit.indexMTime -> speculative
    else -> fromGit
  }
}
