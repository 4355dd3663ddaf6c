package fleet.git.frontend

import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.FileAddress
import fleet.api.name
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.NotificationButton
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.showNotification
import fleet.frontend.settings.FrontendSettings
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.frontend.ui.triggers.GitActionId
import fleet.git.frontend.GitDataKeys.branchRef
import fleet.git.frontend.GitDataKeys.comparisonSide
import fleet.git.frontend.GitDataKeys.fileStatuses
import fleet.git.frontend.GitDataKeys.repositoryEntityKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionRegistry
import noria.model.buildAction

/**
 * Registers the plugin's git actions under their [GitActionId]s (and the two "next/previous change
 * against HEAD" editor actions). An action is available only when its context holds what it needs
 * (a repository, a branch, files); its work runs in [pluginScope].
 */
internal fun ContributionScope.registerGitActions(pluginScope: PluginScope) {
  listOf(
    initAction(pluginScope),
    fetchAction(pluginScope),
    pullAction(pluginScope, GitActionId.GitPull, "Pull", GitCommand::Pull),
    pushAction(pluginScope),
    pullAction(pluginScope, GitActionId.GitPullNPush, "Pull & Push", GitCommand::Sync),
    deleteBranchAction(pluginScope),
    revertAction(pluginScope),
    fileHistoryAction(pluginScope),
    blameAction(pluginScope),
    gotoPanelAction(pluginScope, GitActionId.GitCompareWithBranch, "Compare with Branch\u2026", gitCompareWithBranchProviderId),
    gotoPanelAction(pluginScope, GitActionId.GitCompareWithCommit, "Compare with Commit\u2026", gitCompareWithCommitProviderId),
    compareWithCurrentBranchAction(pluginScope),
    compareWithWorkingCopyAction(pluginScope),
    Action("git.nextChange", "Next Change", nextChangeAction),
    Action("git.previousChange", "Previous Change", previousChangeAction),
  ).forEach { ActionRegistry.register(it) }
}

/** Creates a repository in the workspace root (`git init`), which then opens in the Git tab. */
private fun initAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitInit.id, "Create Repository") {
  tags(GIT_ACTION_TAG)
  // Only the first workspace root is used. Without a root or a git binary no callback is set, so
  // the action is unavailable.
  val root = SharedWorkspaceRootEntity.all().firstOrNull()?.fileAddress
  val git = GitWatcher.git
  if (root != null && git != null) {
    callback {
      pluginScope.launch {
        val output = initRepository(git, root)
        change {
          if (output.exitCode != 0) createGitErrorNotification("Failed to create the repository", output)
          else createGitNotification("Repository created", output)
        }
      }
    }
  }
}

/**
 * Fetches the repository of the context (from the remote of its branch, when the context names
 * one), or every repository when the context names none.
 */
private fun fetchAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitFetch.id, "Fetch") {
  tags(GIT_ACTION_TAG)
  val repositories = actionContext[repositoryEntityKey]?.let { listOf(it) } ?: RepositoryEntity.all().toList()
  val ref = actionContext[branchRef]
  if (repositories.isNotEmpty()) {
    callback {
      pluginScope.launch {
        // Repositories are fetched one after another, and each gets its own notification.
        repositories.forEach { repository ->
          val remote = ref?.let { findBranch(repository, it) }?.remote
          val output = pluginScope.fetch(repository, GitFetchOptions(trace = "fetch action", remote = remote))
          change {
            if (output.exitCode != 0) createGitErrorNotification("Failed to fetch", output)
            else createGitNotification("Fetched", output)
          }
        }
      }
    }
  }
}

/**
 * Pulls into the head branch of the repository with the pull policies of the settings: [command] is
 * the pull, or the pull and push that pushes when the pull succeeded (see [GitCommand.Sync]).
 */
private fun pullAction(pluginScope: PluginScope, id: GitActionId, name: String, command: (UID, GitPullOptions) -> GitCommand): Action =
  buildAction(id.id, name) {
    tags(GIT_ACTION_TAG)
    val repository = required(repositoryEntityKey)
    callback {
      pluginScope.launch {
        // Settings are read each time the action runs, and every run gets a fresh request id.
        repository.value.submit(command(UID.random(), pullOptionsFromSettings()))
      }
    }
  }

/**
 * Pushes the branch of the context (the head branch when it names none) to its upstream, after a
 * confirmation when the settings ask for one; a branch without upstream goes through the set-remote
 * dialog, where the user picks the remote and the name.
 */
private fun pushAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitPush.id, "Push") {
  tags(GIT_ACTION_TAG)
  val repository = required(repositoryEntityKey)
  dynamic {
    val repo = repository.value
    // The context's branch wins over HEAD. A detached HEAD with no branch in the context leaves
    // nothing to push.
    val refname = actionContext[branchRef] ?: (repo.head as? GitBranchEntity)?.refname
    // A branch that is not local is never pushed; the action is available only for a local one.
    val branch = refname?.let { findBranch(repo, it) }?.takeIf { it.local }
    if (branch != null) {
      callback {
        // Remote and upstream are read at click time, before the coroutine starts.
        val remote = branch.remote
        val upstream = branch.upstream
        pluginScope.launch {
          if (remote == null || upstream == null) {
            change { showSetRemoteDialog(repo, branch) }
            return@launch
          }
          // The upstream is a remote-tracking ref, so stripping its prefix gives the branch name
          // on the remote; for example, refs/remotes/origin/main becomes main.
          val options = GitPushOptions(srcRefSpec = branch.refname, remote = remote, destRefSpec = upstream.removePrefix("refs/remotes/$remote/"))
          // push launches its own coroutine because askFirst may call it later from a notification
          // button.
          val push = { pluginScope.launch { repo.submit(GitCommand.Push(UID.random(), pushOptions = options)) } }
          if (FrontendSettings.get(GitSettingsKeys.confirmPush)) {
            // The question shows the upstream without refs/remotes/, for example origin/main.
            pluginScope.askFirst("Push ${branch.presentable()} to ${upstream.removePrefix("refs/remotes/")}?", "Push") { push() }
          }
          else {
            push()
          }
        }
      }
    }
  }
}

/** Deletes the local branch of the context with `git branch -d`, so unmerged work is not lost. */
private fun deleteBranchAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitDeleteBranch.id, "Delete Branch") {
  tags(GIT_ACTION_TAG)
  val repository = required(repositoryEntityKey)
  val ref = required(branchRef)
  callback {
    val repo = repository.value
    // git branch takes the short name; for example, refs/heads/topic becomes topic.
    val name = ref.value.removePrefix("refs/heads/")
    pluginScope.launch {
      repo.withGit {
        withErrorNotification { exec("branch", listOf("-d", name), repo.worktree) }
      }
    }
  }
}

/**
 * The file statuses an action works on: those of the context, else the changed files among the
 * files of the context (selected in the file tree, or the file of the editor).
 */
private fun ActionContext.contextFileStatuses(): List<FileStatusEntity> =
  this[fileStatuses]
  ?: this[FleetDataKeys.files].orEmpty().mapNotNull { FileStatusEntity.of(it.address) }

/**
 * Discards the changes of the files (working tree and index) through the queue of each repository;
 * the files show as unchanged at once, and come back if git fails. While "Show confirmation on
 * revert" is on, a notification asks first.
 */
private fun revertAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitRevert.id, "Revert") {
  tags(GIT_ACTION_TAG)
  // A fileStatuses entry is used as is, even when empty. Only its absence falls back to the
  // selected files, and files without a status entity are skipped.
  val files = actionContext.contextFileStatuses()
  if (files.isNotEmpty()) {
    callback {
      if (FrontendSettings.get(GitSettingsKeys.confirmRevert)) {
        // The names are joined with ", ", for example "a.kt, b.kt".
        pluginScope.askFirst("Revert the changes of ${files.joinToString { it.address.name }}?", "Revert") { revertFiles(pluginScope, files) }
      }
      else {
        revertFiles(pluginScope, files)
      }
    }
  }
}

/** Asks [question] in a notification whose [button] runs [answer]; the question goes once it is answered. */
private fun PluginScope.askFirst(question: String, button: String, answer: () -> Unit) {
  launch {
    // The var is filled from the change's result, and the button reads it later through the
    // capture. takeIfExists skips the delete when the notification is already gone.
    var notification: NotificationEntity? = null
    notification = change {
      showNotification(gitCategory, question, sticky = true, action = NotificationButton(button) {
        // The delete runs in its own coroutine; answer runs at once without waiting for it.
        this@askFirst.launch { change { notification?.takeIfExists()?.let { delete(it) } } }
        answer()
      })
    }
  }
}

private fun revertFiles(pluginScope: PluginScope, files: List<FileStatusEntity>) {
  pluginScope.launch {
    // One revert per repository, because the paths are made relative to each worktree.
    files.groupBy { it.repo }.forEach { (repository, repositoryFiles) ->
      val requestId = UID.random()
      // The same requestId ties these speculative statuses to the Revert command submitted below.
      change {
        repositoryFiles.forEach { file ->
          with(file) { setSpeculativeStatus(fleet.git.protocol.GitFileStatus.Unchanged, requestId) }
        }
      }
      // The old path of a moved file is reverted too. Segments are joined with "/", so [src, a.kt]
      // gives src/a.kt.
      val paths = repositoryFiles.flatMap { listOfNotNull(it.address, it.oldAddress) }.map { address ->
        address.path.relativeSegmentsTo(repository.worktree.path).joinToString("/")
      }
      repository.submit(GitCommand.Revert(requestId, paths))
    }
  }
}

/** The repository whose worktree holds [file], the innermost one when repositories nest. */
internal fun repositoryOf(file: FileAddress): RepositoryEntity? =
  RepositoryEntity.all()
    .filter { it.worktree.hostId == file.hostId && file.path.take(it.worktree.path.size) == it.worktree.path.toList() }
    .maxByOrNull { it.worktree.path.size }

/** Opens the git log of the file's repository, filtered to the commits that touch the file. */
private fun fileHistoryAction(pluginScope: PluginScope): Action = buildAction(GitActionId.GitFileHistory.id, "Show History") {
  tags(GIT_ACTION_TAG)
  // Exactly one file is required; with none or several, the action is unavailable.
  val file = actionContext[FleetDataKeys.files]?.singleOrNull()?.address
  val repository = file?.let { repositoryOf(it) }
  if (file != null && repository != null) {
    callback {
      pluginScope.launch {
        // reuseExisting can return an already open tab of the repository, whose path filter is
        // then replaced.
        val view = navigate(gitHistoryTabTypeId, GitHistoryTabLocation.Repository(repository.worktree), ShowOpts(requestFocus = true, reuseExisting = true))
        (view?.entity as? GitHistoryTabEntity)?.let { tab ->
          change { tab.list[GitCommitListEntity.pathFilterAttr] = GitPathFilter.Path(file) }
        }
      }
    }
  }
}

/** Opens the goto panel of [providerId], in which the user picks what to compare the files with. */
private fun gotoPanelAction(pluginScope: PluginScope, id: GitActionId, displayName: String, providerId: fleet.frontend.ui.gotoPanel.GotoProviderFactory.ID): Action =
  buildAction(id.id, displayName) {
    tags(GIT_ACTION_TAG)
    // At least one file must be in the context; the panel reads the rest from actionContext.
    if (!actionContext[FleetDataKeys.files].isNullOrEmpty()) {
      callback {
        performGotoPanelAction(listOf(providerId), pluginScope, actionContext)
      }
    }
  }

/** Compares the ref of the context ([GitDataKeys.comparisonSide]) with the head of the repository. */
private fun compareWithCurrentBranchAction(pluginScope: PluginScope): Action =
  buildAction(GitActionId.GitCompareWithCurrentBranch.id, "Compare with Current Branch") {
    tags(GIT_ACTION_TAG)
    val repository = required(repositoryEntityKey)
    val side = required(comparisonSide)
    callback {
      pluginScope.launch {
        val repo = repository.value
        // A repository whose HEAD has no commit shows nothing.
        val head = repo.head.commit()?.id ?: return@launch
        showComparison(repo, repo.worktree, "${repo.head.presentable()} \u2194 ${side.value.title}", GitDiffTarget.Between(head, side.value.target))
      }
    }
  }

/** Compares the ref of the context ([GitDataKeys.comparisonSide]) with the working tree. */
private fun compareWithWorkingCopyAction(pluginScope: PluginScope): Action =
  buildAction(GitActionId.GitCompareWithWorkingCopy.id, "Show Diff with Working Tree") {
    tags(GIT_ACTION_TAG)
    val repository = required(repositoryEntityKey)
    val side = required(comparisonSide)
    callback {
      pluginScope.launch {
        val repo = repository.value
        // A null second revision in Between compares against the working tree.
        showComparison(repo, repo.worktree, "${side.value.title} \u2194 Working Tree", GitDiffTarget.Between(side.value.target, null))
      }
    }
  }

/** Opens the directory diff tab of the changes of [target] in [repository] below [directory] (or of that file). */
internal suspend fun showComparison(repository: RepositoryEntity, directory: FileAddress, title: String, target: GitDiffTarget) {
  navigate(gitDirectoryDiffTabViewType, GitRevisionDiffTabLocation(title, title, repository.worktree, directory, target, Expand.Items(emptyList())),
           ShowOpts(requestFocus = true))
}
