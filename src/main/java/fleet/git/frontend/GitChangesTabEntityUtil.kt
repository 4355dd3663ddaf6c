/*
 * Helpers that create, read and update the Git changes tab's entities in the frontend database.
 * Registration first makes sure the settings entity and the commit message model exist, then
 * registers the view type. A tab stores a selected worktree address and, once a repository is
 * attached, a sync lists entity that holds the local and remote commit lists. The tab's location
 * is derived from those two values.
 */
package fleet.git.frontend

import andel.editor.replaceAll

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.document.mutate
import fleet.frontend.editor.EditorTabRelationEntity
import fleet.frontend.editor.EditorTabRelationEntity.Companion.editorLayoutAttr
import fleet.frontend.editor.EditorTabRelationEntity.Companion.ownerEntityAttr
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ToolPosition
import fleet.frontend.navigation.viewType
import fleet.git.frontend.ChangesViewSettingsEntity.Companion.commitSettingsAttr
import fleet.git.frontend.ChangesViewSettingsEntity.Companion.groupBySettingsAttr
import fleet.git.frontend.GitChangesTabEntity.Companion.commitEditorAttr
import fleet.git.frontend.GitChangesTabEntity.Companion.selectedRepositoryAttr
import fleet.git.frontend.GitChangesTabEntity.Companion.syncListsAttr
import fleet.git.frontend.GitSyncListsEntity.Companion.localAttr
import fleet.git.frontend.GitSyncListsEntity.Companion.remoteAttr
import fleet.git.frontend.GitSyncListsEntity.Companion.repositoryAttr
import fleet.kernel.Durable
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared

/**
 * Replaces the whole commit message text within the given change scope, so every editor built on
 * this content shows the new text.
 */
internal fun GitCommitMessageEntity.setMessage(scope: ChangeScope, newMessage: String) {
  content.mutate(scope) { replaceAll(newMessage) }
}

/**
 * Settings and the commit message model are set up before the view type is registered, ahead of
 * any tab that its Open handler may open.
 */
internal fun ContributionScope.registerGitChangesTabViewType(pluginScope: PluginScope) {
  ensureChangesViewSettingsExist()
  ensureCommitMessageModelExists()
  viewType(gitChangesTabViewTypeId, GitChangesTabLocation.serializer()) {
    displayName = "Git"
    tooltipText = "Git Commit & Sync"
    icon = IconKeys.Vcs.vcs
    defaultPosition = ToolPosition.LeftPanel
    navigateAcrossTabGroups = true
    defaultLocation(gitChangesTabDefaultLocation)
    Open(openGitChangesTab(viewType = this, pluginScope = pluginScope))
  }
}

private fun ContributionScope.ensureCommitMessageModelExists() {
  shared(commitMessageModelSetup)
}

/**
 * Reuses the existing settings entity or creates one stored under the frontend storage key, and
 * fills in a missing commitSettings on an existing entity.
 */
private fun ContributionScope.ensureChangesViewSettingsExist() {
  val changesViewSettings = ChangesViewSettingsEntity.singleOrNull() ?: new(ChangesViewSettingsEntity) {
    this[groupBySettingsAttr] = GroupBySettings()
    this[commitSettingsAttr] = CommitSettings()
    this[Durable.storageKeyAttr] = frontendDbStorageKey
  }

  if (changesViewSettings.commitSettings == null) {
    changesViewSettings[commitSettingsAttr] = CommitSettings()
  }
}

/**
 * Yields Repository only when the worktree resolves to a repository and sync lists are attached,
 * so a freshly created tab with a worktree still reports Empty.
 */
internal fun GitChangesTabEntity.currentLocation(): GitChangesTabLocation {
  val repository = selectedRepository?.let { findRepository(it) }
  val syncLists = syncLists

  return if (repository != null && syncLists != null) {
    GitChangesTabLocation.Repository(worktree = repository.worktree)
  }
  else {
    GitChangesTabLocation.Empty
  }
}

internal fun ChangeScope.setRepository(tab: GitChangesTabEntity, repository: RepositoryEntity) {
  tab[selectedRepositoryAttr] = repository.worktree
}
internal fun ChangeScope.setRepository(syncList: GitSyncListsEntity, repository: RepositoryEntity) {
  syncList[repositoryAttr] = repository
}

/**
 * A non-null list replaces the local slot, while null deletes the list currently held there, if
 * there is one.
 */
internal fun ChangeScope.resetLocalCommits(syncLists: GitSyncListsEntity, commitList: GitCommitListEntity?) {
  if (commitList != null) {
    syncLists[localAttr] = commitList
  }
  else {
    syncLists[localAttr]?.let(::delete)
  }
}

/**
 * Follows the same rule as resetLocalCommits, for the remote slot.
 */
internal fun ChangeScope.resetRemoteCommits(syncLists: GitSyncListsEntity, commitList: GitCommitListEntity?) {
  if (commitList != null) {
    syncLists[remoteAttr] = commitList
  }
  else {
    syncLists[remoteAttr]?.let(::delete)
  }
}
/**
 * Does nothing if the repository entity is gone; otherwise it selects the worktree and attaches a
 * new sync lists entity with empty local and remote slots.
 */
internal fun ChangeScope.updateGitChangesTab(tab: GitChangesTabEntity, repository: RepositoryEntity) {
  repository.takeIfExists()?.let { repository ->
    setRepository(tab, repository)
    tab[syncListsAttr] = new(GitSyncListsEntity) {
      this[repositoryAttr] = repository
    }
  }
}

internal fun ChangeScope.createEmptyGitChangesTab(worktree: FileAddress?): GitChangesTabEntity {
  // single() expects exactly one commit message entity, so every tab edits the same message
  // content.
  val message = GitCommitMessageEntity.single().content
  return new(GitChangesTabEntity) {
    this[selectedRepositoryAttr] = worktree
    this[commitEditorAttr] = createEditor(
      message,
      emptyList()
    )
    // Stays null until updateGitChangesTab attaches sync lists.
    this[syncListsAttr] = null
  }.also { tab ->
    // Binds the commit editor's layout to this tab
    tab.commitEditor.layout?.let { layout ->
      upsert(EditorTabRelationEntity, editorLayoutAttr, layout) {
        // The relation is keyed by the layout, so one relation per layout is kept, with its owner
        // set to this tab.
        this[ownerEntityAttr] = tab
      }
    }
  }
}
