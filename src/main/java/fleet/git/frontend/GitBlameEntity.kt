package fleet.git.frontend

import andel.intervals.Intervals
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.git.protocol.Oid
import kotlinx.serialization.builtins.serializer

/**
 * The blame of one open document: for each range of its text the commit that last changed it
 * ([blame], null while it is computed), and the [heatMap] of those commits (0 = most recent).
 * Deleting it closes the blame ("Close Git Blame").
 */
data class GitBlameEntity(override val eid: Int) : Entity {
  companion object : EntityType<GitBlameEntity>(GitBlameEntity::class, ::GitBlameEntity) {
    /**
     * UNIQUE allows at most one blame per document, which is what of looks up.
     */
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer())
    val blameAttr = optionalTransient<Intervals<Long, BlameChunk>>("blame")
    val heatMapAttr = requiredTransient<Map<Oid, Int>>("heatMap")

    /** The blame shown for [document], if any. */
    fun of(document: DocumentEntity): GitBlameEntity? = entity(documentAttr, document)
  }

  val document: DocumentEntity by documentAttr
  val repository: RepositoryEntity by repositoryAttr
  val fileAddress: FileAddress by fileAddressAttr
  /**
   * A null blame and an empty interval set both make isNotEmpty false.
   */
  val blame: Intervals<Long, BlameChunk>? by blameAttr
  val heatMap: Map<Oid, Int> by heatMapAttr

  /** Whether there is a blame chunk to show. */
  fun isNotEmpty(): Boolean = blame?.asIterable()?.any() == true
}
