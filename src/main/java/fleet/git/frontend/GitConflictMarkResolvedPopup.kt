package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.serialization.builtins.serializer

/**
 * The "all conflicts resolved, mark the file as resolved?" popup of a conflict view, created when
 * the last fragment is resolved. Closing it only sets [closed].
 */
data class GitConflictMarkResolvedPopup(override val eid: Int) : Entity {
  companion object : EntityType<GitConflictMarkResolvedPopup>(GitConflictMarkResolvedPopup::class, ::GitConflictMarkResolvedPopup) {
    /**
     * UNIQUE: a conflict diff has at most one popup, and deleting the conflict diff deletes its
     * popup.
     */
    val conflictAttr = requiredRef<GitConflictDiffEntity>("conflict", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val closedAttr = requiredValue("closed", Boolean.serializer())
  }

  val conflict: GitConflictDiffEntity by conflictAttr
  /**
   * Closing keeps the entity and only flips this flag; undoing a resolution deletes the popup (see
   * UndoResolveOperation).
   */
  var closed: Boolean by closedAttr
}
