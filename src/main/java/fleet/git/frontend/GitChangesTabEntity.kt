package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.document.EditorEntity

/**
 * A changes tab: the worktree of the repository it shows, its commit message editor and the sync
 * lists of that repository (null until updateGitChangesTab attaches them).
 */
data class GitChangesTabEntity(override val eid: EID) : Entity {
  val selectedRepository: FileAddress? by selectedRepositoryAttr
  val commitEditor: EditorEntity by commitEditorAttr
  val syncLists: GitSyncListsEntity? by syncListsAttr

  companion object : EntityType<GitChangesTabEntity>(GitChangesTabEntity::class, ::GitChangesTabEntity) {
    /**
     * May name a worktree that no known repository has yet.
     */
    val selectedRepositoryAttr = optionalValue("selectedRepository", FileAddress.serializer())
    /**
     * CASCADE_DELETE removes the commit editor together with the tab.
     */
    val commitEditorAttr = requiredRef<EditorEntity>("commitEditor", RefFlags.CASCADE_DELETE)
    /**
     * Deleting the tab also deletes its sync lists.
     */
    val syncListsAttr = optionalRef<GitSyncListsEntity>("syncLists", RefFlags.CASCADE_DELETE)
  }
}
