package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.diff.frontend.DiffEditorEntity
import fleet.git.protocol.GitFileStatus
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** What the working copy of a file is compared with: HEAD, or the parent of the commit being amended. */
@Serializable
enum class DiffType { HEAD, AMEND }

/**
 * The two editors of a file's diff in the changes diff tab (working copy on the right, HEAD or the
 * amended commit's parent on the left) and their [diff]. Created unloaded by createDiff; the diff-pair
 * loader fills the editors and sets [isLoaded].
 */
data class DiffPair(override val eid: EID) : Entity {
  val address: FileAddress by addressAttr
  val type: DiffType by typeAttr
  val status: GitFileStatus by statusAttr
  val isLoaded: Boolean by isLoadedAttr
  val renderable: Boolean? by renderableAttr
  val workingCopyEditor: DiffEditorEntity? by workingCopyEditorAttr
  val headEditor: DiffEditorEntity? by headEditorAttr
  val diff: GitDocumentDiff? by diffAttr

  /**
   * Renamed on the JVM because the property's getter is also named isLoaded, and the two would
   * clash.
   */
  @JvmName("loaded")
  fun isLoaded(): Boolean = isLoaded

  companion object : EntityType<DiffPair>(DiffPair::class, ::DiffPair) {
    /**
     * Indexed so that of can find pairs by address; one address may have a HEAD pair and an AMEND
     * pair.
     */
    val addressAttr = requiredValue("address", FileAddress.serializer(), Indexing.INDEXED)
    val typeAttr = requiredValue("type", DiffType.serializer())
    val statusAttr = requiredTransient<GitFileStatus>("status")
    /**
     * It is stored as a value, so a created pair always states whether its editors are loaded.
     */
    val isLoadedAttr = requiredValue("isLoaded", Boolean.serializer())
    val renderableAttr = optionalValue("renderable", Boolean.serializer())
    /**
     * Unset until the loader fills the editors.
     */
    val workingCopyEditorAttr = optionalRef<DiffEditorEntity>("workingCopyEditor")
    val headEditorAttr = optionalRef<DiffEditorEntity>("headEditor")
    val diffAttr = optionalRef<GitDocumentDiff>("diff")

    /** The pair of [address] for [diffType]; createDiff keeps at most one. */
    fun of(address: FileAddress, diffType: DiffType): DiffPair? =
      entities(addressAttr, address).firstOrNull { it.type == diffType }
  }
}
