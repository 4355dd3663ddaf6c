package fleet.git.frontend

import andel.text.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.common.document.DocumentEntity
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.MenuItem
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.git.common.withGit
import fleet.git.common.withLocked
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.UID
import kotlinx.serialization.Serializable
import noria.NoriaContext
import noria.StateCell
import noria.provide
import noria.model.Action
import noria.model.ActionContext
import noria.model.buildAction
import noria.remember
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel
import noria.ui.events.HandlerScope

/** How the changed files of a changes view are grouped. */
@Serializable
data class GroupBySettings(val byDirectory: Boolean = true)

/**
 * The one commit message of the front end; every changes tab edits its [content], so all of them show
 * the same text.
 */
data class GitCommitMessageEntity(override val eid: EID) : Entity {
  /**
   * CASCADE_DELETE: deleting this entity also deletes its message document.
   */
  val content: DocumentEntity by contentAttr

  companion object : EntityType<GitCommitMessageEntity>(GitCommitMessageEntity::class, ::GitCommitMessageEntity) {
    /**
     * Required: the entity cannot exist without its document, so the document is created first.
     */
    val contentAttr = requiredRef<DocumentEntity>("content", RefFlags.CASCADE_DELETE)
  }
}

/** Creates the commit message entity with an empty document, unless one exists. */
val commitMessageModelSetup: ChangeScope.() -> Unit = {
  if (GitCommitMessageEntity.singleOrNull() == null) {
    // The document is created before the entity because the required content reference must be set
    // when the entity is created.
    val document = new(DocumentEntity) { it[DocumentEntity.textAttr] = Text.fromString("") }
    new(GitCommitMessageEntity) { it[GitCommitMessageEntity.contentAttr] = document }
  }
}

/**
 * A button of the commit view (and the context action of the same name); [perform] starts its work
 * and returns at once.
 */
class CommitViewAction(val id: String, val name: String, val enabled: Boolean, val perform: () -> Unit) {
  @Suppress("UNUSED_PARAMETER")
  fun toContextAction(pluginScope: PluginScope): Action = buildAction(id, name) {
    // A disabled action gets no callback, so invoking it from the context menu does nothing.
    if (enabled) {
      callback { perform() }
    }
  }
}

/** The click handler of a commit view button. */
internal class CommitActionClick(private val action: CommitViewAction) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    // This is the same check as the context action, so a disabled button click does nothing.
    if (action.enabled) {
      action.perform()
    }
  }
}

/** Initial value of the AI button's spinner state: not spinning. */
internal object CommitSpinner : () -> Boolean {
  override fun invoke(): Boolean = false
}

/** Focus data of the AI button: the commit message model and the counts it would describe. */
internal class AiButtonFocusAction(
  private val selectedCount: Int,
  private val conflictsCount: Int,
  private val commitEditorModel: EditorModel,
  private val spinner: StateCell<Boolean>,
) : (ActionContext) -> Any? {
  override fun invoke(context: ActionContext): Any? = context
}

/** The AI button of the commit message box; spins while [spinner] is set. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun NoriaContext.aiButtonView(spinner: StateCell<Boolean>, selectedCount: Int, conflictsCount: Int, modifier: Modifier) {
  // Enabled only while not spinning, with at least one selected file and no conflicts.
  Button(
    icon = IconKeys.Vcs.vcs,
    modifier = modifier,
    enabled = !read(spinner) && selectedCount > 0 && conflictsCount == 0,
  )
}

/**
 * The files of [repository] by worktree: the changed ones (not in conflict) and the conflicted ones.
 */
private fun repositoryFiles(repository: RepositoryEntity?): Pair<Map<FileAddress, List<FileStatusEntity>>, Map<FileAddress, List<FileStatusEntity>>> {
  // A missing repository gives two empty maps, so the tree shows no groups.
  if (repository == null) return emptyMap<FileAddress, List<FileStatusEntity>>() to emptyMap()
  // Sorted by the joined path, so ["src", "a.kt"] orders as "src/a.kt" and files list in path
  // order.
  val files = entities(FileStatusEntity.repoAttr, repository).sortedBy { it.address.path.joinToString("/") }
  // partition puts matches first, so conflicts come first here, while the function returns changed
  // first.
  val (conflicts, changed) = files.partition { it.toSimpleStatus() == GitFileStatus.Conflict }
  val worktree = repository.worktree
  // An empty group becomes an empty map rather than the worktree mapped to an empty list.
  return (if (changed.isEmpty()) emptyMap() else mapOf(worktree to changed)) to
    (if (conflicts.isEmpty()) emptyMap() else mapOf(worktree to conflicts))
}

/**
 * The changes tab of a repository: its changed files (with conflicts and, while amending, the
 * changes of HEAD), the commit message and buttons, and the outgoing and incoming commits.
 */
@Composable
internal fun NoriaContext.changesView(pluginScope: PluginScope, tab: GitChangesTabEntity, syncLists: GitSyncListsEntity) {
  val settings = ChangesViewSettingsEntity.single()
  val repository = syncLists.repository
  val (changed, conflicts) = repositoryFiles(repository)
  // Missing commit settings count as not amending.
  val amending = settings.commitSettings?.amend == true
  val amended: Map<FileAddress, List<GitCommitFile>> =
    if (!amending) emptyMap()
    else {
      // Keyed by worktree; if several amend states share one, associate keeps the last.
      GitAmendState.all().filter { it.repository == repository }.associate { state ->
        state.repository.worktree to state.changes.map { delta ->
          GitCommitFile(GitCommitDelta(delta.repository, delta.path, delta.oldPath, delta.status))
        }
      }
    }
  // The rows of the changes tree find the plugin scope through LocalPluginScope.
  provide(LocalPluginScope, pluginScope) {
    Column(modifier = Modifier.fillMaxWidth()) {
      stageableFilesView(pluginScope, tab, null, changed, conflicts, amended, settings.groupBySettings)
      CommitViewLambda(pluginScope, tab)(this)
      syncView(pluginScope, tab, syncLists)
    }
  }
}

/**
 * The commit message box and the commit buttons of [tab]. Commit is enabled while the repository is
 * idle, has staged files (or amend is on) and no conflicts.
 */
@Composable
internal fun NoriaContext.commitView(pluginScope: PluginScope, tab: GitChangesTabEntity, settings: ChangesViewSettingsEntity) {
  val repository = tab.selectedRepository?.let { findRepository(it) }
  val repositories = setOfNotNull(repository)
  val files = repository?.let { entities(FileStatusEntity.repoAttr, it) }.orEmpty()
  val conflictsCount = files.count { it.toSimpleStatus() == GitFileStatus.Conflict }
  // Staged files that are not in conflict; conflicts are counted separately and block the commit.
  val selectedCount = files.count { it.staged.status != GitFileStatus.Unchanged && it.toSimpleStatus() != GitFileStatus.Conflict }
  val document = tab.commitEditor.document
  // A new model whenever the shared message changes elsewhere (a commit clears it); typing only
  // changes the model, the message is taken from it when committing.
  val commitEditorModel = remember(tab, document.text) { EditorModel(document.text.toString()) }
  val commitEditorData = EditorData(text = document.text)
  val amend = settings.commitSettings?.amend == true
  // Commit needs an idle repository, no conflicts, and staged files unless amending.
  val enabled = repository != null && !repository.locked && conflictsCount == 0 && (selectedCount > 0 || amend)

  fun commitAction(id: String, name: String, push: Boolean) = CommitViewAction(id, name, enabled) {
    // The message is read when the button runs, not when the view composes.
    val message = commitEditorModel.text.value
    pluginScope.saga {
      // The typed text goes into the shared entity first because doCommit reads the message from
      // there.
      change { GitCommitMessageEntity.single().setMessage(this, message) }
      // A false result keeps the typed message and skips the push.
      if (pluginScope.doCommit(repositories.toList())) {
        // the message was typed into the model only, so it is cleared here as well
        commitEditorModel.text.value = ""
        if (push) {
          // Push runs only after every commit succeeded.
          repositories.forEach { pushHead(it) }
        }
      }
    }
  }

  // A stopped merge, rebase, cherry-pick or revert is continued once no file is left in conflict.
  val operation = repository?.inProgressOperation?.gitCommand
  // Only offered while an operation is in progress; it ignores the staged count, unlike commit.
  val continueAction = operation?.let { command ->
    CommitViewAction("git.continue", "Continue ${command.replaceFirstChar { it.uppercase() }}", !repository.locked && conflictsCount == 0) {
      pluginScope.saga { repository.submit(GitCommand.Continue(UID.random(), command)) }
    }
  }
  // listOfNotNull drops the continue action when absent; otherwise it is listed first.
  val actions = listOfNotNull(
    continueAction,
    commitAction("git.commit", if (amend) "Amend" else "Commit", push = false),
    commitAction("git.commitAndPush", if (amend) "Amend and Push" else "Commit and Push", push = true),
  )
  Column(content = CommitViewColumnLambda(commitEditorModel, commitEditorData, selectedCount, conflictsCount, actions, pluginScope, repositories, settings))
}

/**
 * Pushes the head branch to the remote it tracks (the first remote when it tracks none), under the
 * same name; nothing for a detached HEAD or a repository without remotes.
 */
private suspend fun pushHead(repository: RepositoryEntity) {
  // A detached HEAD or a non-branch head pushes nothing.
  val refname = (repository.head as? GitBranchEntity)?.refname ?: return
  // The tracked remote wins; without one the first remote is used, and with no remotes nothing is
  // pushed.
  val remote = findBranch(repository, refname)?.remote ?: repository.remotes.firstOrNull()?.name ?: return
  // The destination is the short name: "refs/heads/main" is pushed to "main".
  val options = GitPushOptions(srcRefSpec = refname, remote = remote, destRefSpec = refname.removePrefix("refs/heads/"))
  repository.submit(GitCommand.Push(UID.random(), pushOptions = options))
}

/** The settings menu of the commit view: amend the last commit, group the files by directory. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun NoriaContext.changesViewSettingsList(
  pluginScope: PluginScope,
  repositories: Set<RepositoryEntity>,
  settings: ChangesViewSettingsEntity,
): List<MenuItem> {
  val amend = settings.commitSettings?.amend == true
  val byDirectory = settings.groupBySettings.byDirectory
  return listOf(
    MenuItem.Action(
      text = if (amend) "\u2713 Amend" else "Amend",
      enabled = repositories.isNotEmpty(),
      action = { pluginScope.changeAsync(ToggleAmendLambda(settings)) },
    ),
    MenuItem.Action(
      text = if (byDirectory) "\u2713 Group by Directory" else "Group by Directory",
      action = { pluginScope.changeAsync(ToggleGroupBySettingsLambda(settings)) },
    ),
  )
}

/**
 * Commits the staged files of [repositories] with the shared commit message, amending HEAD while the
 * amend setting is on; clears the message when every commit succeeded. A repository without an
 * author (user.name / user.email) opens the set-user dialog instead, which commits again once the
 * author is set. Returns false when nothing was committed or a commit failed.
 */
suspend fun PluginScope.doCommit(repositories: List<RepositoryEntity>): Boolean {
  // The shared entity is read, not an editor model; callers store the message there first.
  val message = GitCommitMessageEntity.single().content.text.toString()
  // A blank message or no repositories returns false before git runs.
  if (message.isBlank() || repositories.isEmpty()) return false
  val withoutAuthor = repositories.filter { repository ->
    val config = withGit(Host(repository.worktree.hostId)) { git -> git.config(repository.worktree) }.getOrDefault(emptyMap())
    config["user.name"].isNullOrBlank() || config["user.email"].isNullOrBlank()
  }
  // One repository without an author stops the commit in all of them.
  if (withoutAuthor.isNotEmpty()) {
    change { showSetUserDialog(withoutAuthor.map { it.worktree }) }
    return false
  }
  val amend = ChangesViewSettingsEntity.singleOrNull()?.commitSettings?.amend == true
  // Repositories are committed one after another, each awaited before the next.
  val results = repositories.map { repository ->
    if (amend) {
      amendCommit(repository, message)
    }
    else {
      val command = GitCommand.Commit(UID.random(), message)
      repository.submit(command)
      // Suspends until the queue reports whether git succeeded.
      command.executionSucceeded.await()
    }
  }
  val succeeded = results.all { it }
  if (succeeded) {
    // The message is cleared only when every repository committed.
    change { GitCommitMessageEntity.single().setMessage(this, "") }
  }
  return succeeded
}

/**
 * `git commit --amend` with [message], under the repository's git lock (the queue's Commit command
 * has no amend form); a failure is shown as a notification.
 */
private suspend fun amendCommit(repository: RepositoryEntity, message: String): Boolean {
  // The lock keeps this amend from overlapping queued commands on the same repository.
  val output = repository.shared.withLocked { git ->
    git.exec("commit", listOf("--amend", "-m", message), repository.worktree)
  }
  change {
    if (output.exitCode != 0) createGitErrorNotification("Failed to amend the commit", output)
    else createGitNotification("Changes committed", output)
  }
  // Only a zero exit code counts as success.
  return output.exitCode == 0
}
