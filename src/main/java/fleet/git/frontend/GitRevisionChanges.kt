/*
 * Holds, as one database entity, the changes for one Git diff target in one repository directory.
 * It stores the commit deltas and, per file, two revision editors with their side-by-side diff.
 * Each property reads its attribute for this entity's eid. The loaded flag is stored beside the
 * data.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.FileAddress
import fleet.diff.common.SideBySideDiff

import kotlinx.serialization.builtins.serializer

import kotlin.Triple

data class GitRevisionChanges(override val eid: Int) : Entity {
  companion object : EntityType<GitRevisionChanges>(GitRevisionChanges::class, ::GitRevisionChanges) {
    /**
     * The reference is cascade-deleted, so this entity is removed when its repository entity is
     * deleted.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val DirectoryAttr = requiredValue("directory", FileAddress.serializer())
    val TargetAttr = requiredValue("target", GitDiffTarget.serializer())
    val LoadedAttr = requiredValue("loaded", Boolean.serializer())
    // Transient attributes: held in memory only, never serialized
    val ChangesAttr = requiredTransient<List<GitCommitDelta>>("changes")
    /**
     * Each file address maps to two revision editors followed by the side-by-side diff computed
     * between them.
     */
    val ContentsAttr = requiredTransient<Map<FileAddress, Triple<DiffEditorWithRevision, DiffEditorWithRevision, SideBySideDiff>>>("contents")
  }

  val repository: RepositoryEntity by RepositoryAttr

  val directory: FileAddress by DirectoryAttr
  val target: GitDiffTarget by TargetAttr
  val loaded: Boolean by LoadedAttr

  val changes: List<GitCommitDelta> by ChangesAttr
  val contents: Map<FileAddress, Triple<DiffEditorWithRevision, DiffEditorWithRevision, SideBySideDiff>> by ContentsAttr
}
