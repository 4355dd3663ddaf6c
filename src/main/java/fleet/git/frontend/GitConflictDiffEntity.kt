package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.diff.common.ThreeSideDiff
import fleet.diff.frontend.DiffEditorEntity
import kotlinx.collections.immutable.PersistentSet

/**
 * The three-way merge state of one conflicted file: the diff of the git sides (ours, base, theirs),
 * the diff of the current result against them, the fragments resolved so far and the four editors
 * of the conflict view. There is at most one per [ConflictEntity]; it goes when the conflict goes.
 */
data class GitConflictDiffEntity(override val eid: Int) : Entity {
  companion object : EntityType<GitConflictDiffEntity>(GitConflictDiffEntity::class, ::GitConflictDiffEntity) {
    val conflictAttr = requiredRef<ConflictEntity>("conflict", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    /** The diff of ours/base/theirs as git gave them; its fragment ids are the ones resolved. */
    val baseDiffAttr = requiredTransient<ThreeSideDiff>("baseDiff")
    /** The diff of ours/result/theirs, recomputed whenever the result text changes. */
    val resultDiffAttr = requiredTransient<ThreeSideDiff>("resultDiff")
    /** Colors and side of each fragment of [baseDiffAttr], by fragment id. */
    val fragmentsMetaAttr = requiredTransient<Map<Long, GitConflictFragmentMeta>>("fragmentsMeta")
    /** Ids of the [baseDiffAttr] fragments already resolved. */
    val resolvedFragmentsAttr = requiredTransient<PersistentSet<Long>>("resolvedFragments")
    /**
     * CASCADE_DELETE runs the other way from conflictAttr: deleting this entity also deletes its
     * four editors.
     */
    val leftEditorAttr = requiredRef<DiffEditorEntity>("leftEditor", RefFlags.CASCADE_DELETE)
    val baseEditorAttr = requiredRef<DiffEditorEntity>("baseEditor", RefFlags.CASCADE_DELETE)
    val rightEditorAttr = requiredRef<DiffEditorEntity>("rightEditor", RefFlags.CASCADE_DELETE)
    val resultEditorAttr = requiredRef<DiffEditorEntity>("resultEditor", RefFlags.CASCADE_DELETE)
  }

  val conflict: ConflictEntity by conflictAttr
  val baseDiff: ThreeSideDiff by baseDiffAttr
  val resultDiff: ThreeSideDiff by resultDiffAttr
  val fragmentsMeta: Map<Long, GitConflictFragmentMeta> by fragmentsMetaAttr
  val resolvedFragments: PersistentSet<Long> by resolvedFragmentsAttr
  val leftEditor: DiffEditorEntity by leftEditorAttr
  val baseEditor: DiffEditorEntity by baseEditorAttr
  val rightEditor: DiffEditorEntity by rightEditorAttr
  val resultEditor: DiffEditorEntity by resultEditorAttr

  /**
   * The repository is read through the conflict rather than stored, so it always matches the
   * conflict's repository.
   */
  val repository: RepositoryEntity
    get() = conflict.repository
}
