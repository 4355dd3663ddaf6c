/*
 * Runs Git commands for each repository through a per-executor queue. Callers record the command
 * id in the executor's locks and send the command; a coroutine per executor drains the queue,
 * groups directly following batchable commands of one class, and runs each batch to completion
 * before taking the next. A batch runs inside the repository's shared withLocked block, optionally
 * under a delayed progress entry that holds a cancellation token, and its exit status drives the
 * notifications. Afterwards, file statuses waiting on the batch's command ids keep their
 * speculative state on success (stamped with the index modification time) or lose it on failure,
 * and the ids leave the locks.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.api.ExitStatus
import fleet.api.FsApi
import fleet.api.exitCode
import fleet.api.fileAttributesOrNull
import fleet.common.GlobalProgressProvider
import fleet.common.topology.Filesystem
import fleet.frontend.notifications.NotificationButton
import fleet.git.common.GitBinary
import fleet.git.common.GitCancellationToken
import fleet.git.common.GitOutput
import fleet.git.common.matchProgress
import fleet.git.common.withLocked
import fleet.git.protocol.GitRef
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.durable
import fleet.rpc.core.RpcException
import fleet.util.UID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * The id is added to locks in a transaction before the command is queued, so busy is already true
 * when submit returns; executeBatch removes the id once the command has finished.
 */
suspend fun RepositoryEntity.submit(cmd: GitCommand) {
  change {
    set(executor, RepositoryCommandsExecutor.locksAttr, executor.locks.add(cmd.id))
  }
  executor.commandsQueue.send(cmd)
}

/**
 * Queues without recording the id in locks, so busy does not account for this command while it
 * waits or runs.
 */
suspend fun RepositoryEntity.submitNoLock(cmd: GitCommand) {
  executor.commandsQueue.send(cmd)
}

/**
 * All-or-nothing inside one transaction: if any repository is already locked, nothing is locked
 * and false is returned; otherwise commandId goes into every executor's locks. An empty collection
 * returns true and locks nothing.
 */
suspend fun tryLock(repos: Collection<RepositoryEntity>, commandId: UID): Boolean =
  change {
    if (repos.any { repo -> repo.locked }) {
      false
    }
    else {
      repos.forEach { repo ->
        val executor = repo.executor
        set(executor, RepositoryCommandsExecutor.locksAttr, executor.locks.add(commandId))
      }
      true
    }
  }

/**
 * The non-null assertion throws if no executor entity refers to this repository through
 * repositoryAttr.
 */
val RepositoryEntity.executor: RepositoryCommandsExecutor
  get() = entity(RepositoryCommandsExecutor.repositoryAttr, this)!!

val RepositoryCommandsExecutor.busy: Boolean
  get() = locks.size > 0

suspend fun processCommandQueues(pluginScope: PluginScope) {
  // pendingCommands is declared outside durable, so commands already received are kept if the
  // durable block runs again.
  each(RepositoryCommandsExecutor).launchOnEach { executor ->
    var pendingCommands: List<GitCommand> = emptyList()
    durable {
      while (true) {
        if (pendingCommands.isEmpty()) {
          // Suspends only when nothing is left over from the previous iteration; leftovers are
          // processed without waiting.
          pendingCommands = listOf(executor.commandsQueue.receive())
        }
        // take everything that is already queued, so that compatible commands can be batched
        while (true) {
          // tryReceive does not suspend, so the loop stops at the first empty poll and the batch
          // sees only what had been sent by then.
          val next = executor.commandsQueue.tryReceive().getOrNull() ?: break
          pendingCommands = pendingCommands + next
        }
        val batch = selectBatchForExecution(pendingCommands)
        // Dropping by size is valid because the batch is always a prefix of pendingCommands.
        // Example: [Stage a, Stage b, Commit, Stage c] gives batch [a, b] and leaves [Commit,
        // Stage c].
        pendingCommands = pendingCommands.drop(batch.size)
        // Joining keeps one batch per executor running at a time, so locks and speculative state
        // are settled before the next batch starts.
        executeGitCommands(pluginScope, executor, batch).join()
      }
    }
  }
}

// Commands are batched only with the directly following commands of the same class
private fun selectBatchForExecution(commands: List<GitCommand>): List<GitCommand> {
  // first() throws on an empty list; the loop above always makes pendingCommands non-empty before
  // calling this.
  val first = commands.first()
  return if (first.allowBatching) {
    // Compares exact runtime classes and always includes the first command, so at least one
    // command is selected.
    commands.takeWhile { first.javaClass == it.javaClass }
  }
  else {
    listOf(first)
  }
}

/**
 * Dispatches on the first command's type; since every command in the batch shares that class, the
 * cast inside executeBatch matches. Stage, Unstage and Revert merge all paths into one git call
 * and show progress only after 300 ms; the other branches go through executeSingle.
 */
private fun executeGitCommands(
  pluginScope: PluginScope,
  executor: RepositoryCommandsExecutor,
  cmds: List<GitCommand>,
): Job =
  when (cmds.first()) {
    is GitCommand.Stage -> executeBatch<GitCommand.Stage>(pluginScope, executor, cmds) { git, batch ->
      withProgressBar(pluginScope, executor, "git add", "Staging\u2026", 300.milliseconds) { _, cancellationToken ->
        withErrorNotification {
          // The "--" makes git treat every following argument as a path. Example: Stage commands
          // with paths [a] and [b, c] run git add -- a b c.
          git.exec("add", listOf("--") + batch.flatMap { it.paths }, executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Unstage -> executeBatch<GitCommand.Unstage>(pluginScope, executor, cmds) { git, batch ->
      withProgressBar(pluginScope, executor, "git reset", "Unstaging\u2026", 300.milliseconds) { _, cancellationToken ->
        withErrorNotification {
          git.exec("reset", listOf("--") + batch.flatMap { it.paths }, executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Revert -> executeBatch<GitCommand.Revert>(pluginScope, executor, cmds) { git, batch ->
      withProgressBar(pluginScope, executor, "git checkout", "Reverting\u2026", 300.milliseconds) { _, cancellationToken ->
        withErrorNotification {
          // Checking out HEAD for the given paths restores them in both the index and the
          // worktree.
          git.exec("checkout", listOf("HEAD", "--") + batch.flatMap { it.paths }, executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Continue -> executeSingle<GitCommand.Continue>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git ${cmd.operation} --continue", "Continue ${cmd.operation}") { _, cancellationToken ->
        withErrorNotification {
          // The operation value becomes the subcommand; for example, an operation rendered as
          // rebase runs git rebase --continue.
          git.exec("${cmd.operation}", listOf("--continue"), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Commit -> executeSingle<GitCommand.Commit>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git commit", "Committing\u2026") { _, cancellationToken ->
        withNotification("Changes committed", "Failed to commit") {
          git.exec("commit", listOf("-m", cmd.message), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Pull -> executeSingle<GitCommand.Pull>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git pull", "Pulling\u2026") { _, cancellationToken ->
        withNotification("Pulled", "Failed to pull") {
          git.exec("pull", cmd.options.toCli(), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Push -> executeSingle<GitCommand.Push>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git push " + cmd.options.toCli().joinToString(" "), "Pushing\u2026") { _, cancellationToken ->
        withNotification("Pushed", "Failed to push") {
          git.exec("push", cmd.options.toCli(), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Sync -> executeSingle<GitCommand.Sync>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git pull", "Pulling\u2026") { _, cancellationToken ->
        withNotification("Synchronized", "Failed to synchronize") {
          val pullOutput = git.exec("pull", cmd.options.toCli(), executor.repository.worktree, cancellationToken)
          // Push runs only after a successful pull; otherwise the pull output is returned, so the
          // failure notification and failRequest see the non-zero exit. The push gets no options
          // from cmd.
          if (pullOutput.exitCode != 0) pullOutput
          else git.exec("push", emptyList(), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Checkout -> executeSingle<GitCommand.Checkout>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git checkout", "Checking out ${cmd.branch}\u2026") { _, cancellationToken ->
        withNotification("Checked out ${cmd.branch}", "Failed to check out ${cmd.branch}") {
          git.exec("checkout", listOf("${cmd.branch}"), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.StageFile -> executeSingle<GitCommand.StageFile>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git add", "Staging\u2026") { _, cancellationToken ->
        withErrorNotification {
          git.exec("add", listOf("--", cmd.path), executor.repository.worktree, cancellationToken)
        }
      }
    }
    is GitCommand.Reset -> executeSingle<GitCommand.Reset>(pluginScope, executor, cmds) { git, cmd ->
      withProgressBar(pluginScope, executor, "git reset", "Resetting\u2026") { _, cancellationToken ->
        withErrorNotification {
          // The mode (--mixed, --keep, --hard) decides what happens to the index and worktree.
          git.exec("reset", listOf(cmd.mode.cli, cmd.ref), executor.repository.worktree, cancellationToken)
        }
      }
    }
  }

/**
 * Entries start running, cancelable and determinate with no fraction yet.
 */
private fun createProgress(id: BackendProgressId, title: String, message: String) =
  BackendProgress(id = id, text = title, message = message, exceptionName = "", progressState = BackendProgressState.RUNNING,
                  indeterminate = false, cancelable = true, progress = null)

/**
 * Shows a progress of this executor for a running command; its token lets the user cancel the command.
 */
suspend fun RepositoryCommandsExecutor.createProgress(
  progressId: BackendProgressId,
  title: String,
  message: String,
  cancellationToken: GitCancellationToken,
) {
  val executor = this
  change {
    // The executor may have been deleted while the command ran; then no progress entry or token is
    // stored. The token is keyed by the progress id so a cancel on that entry can find it.
    if (executor.exists()) {
      set(executor, GlobalProgressProvider.progressesAttr,
          (executor.progresses ?: emptyList()) + listOf(createProgress(progressId, title, message)))
      set(executor, RepositoryCommandsExecutor.cancellationTokensAttr,
          executor.cancellationTokens.put(progressId, cancellationToken))
    }
  }
}

/**
 * Runs block concurrently with the progress display. With a positive delay, select waits for
 * whichever happens first: if block finishes in time, no progress is shown at all. For example, a
 * stage taking 120 ms under a 300 ms delay never shows a bar. The finally part removes the entry
 * and token whatever the outcome.
 */
suspend fun <T> withProgressBar(
  pluginScope: PluginScope,
  executor: RepositoryCommandsExecutor,
  message: String,
  title: String,
  delay: Duration = Duration.ZERO,
  block: suspend (progressId: BackendProgressId, GitCancellationToken) -> T
): T {
  suspend fun createProgress(progressId: BackendProgressId, cancellationToken: GitCancellationToken) =
    executor.createProgress(progressId, title, message, cancellationToken)

  // Fresh ids per call, so concurrent commands on one executor get separate entries.
  val progressId = BackendProgressId(UID.random())
  val cancellationToken = GitCancellationToken()

  try {
    return coroutineScope {
      val deferredResult = async {
        block(progressId, cancellationToken)
      }

      // the progress bar is shown only if the command is still running after the delay
      if (delay.isPositive()) {
        select {
          deferredResult.onJoin { }
          onTimeout(delay) {
            createProgress(progressId, cancellationToken)
          }
        }
      }
      else {
        createProgress(progressId, cancellationToken)
        deferredResult.join()
      }

      // await rethrows any exception from block, after which the finally cleanup still runs.
      deferredResult.await()
    }
  }
  finally {
    pluginScope.changeAsync {
      // takeIfExists guards against a deleted executor; removal filters by this progressId only,
      // leaving other commands' entries, and is a no-op when the entry was never created.
      if (executor.takeIfExists()?.progresses != null) {
        set(executor, GlobalProgressProvider.progressesAttr, executor.progresses!!.toMutableList().apply {
          removeIf { it.id == progressId }
        })
        set(executor, RepositoryCommandsExecutor.cancellationTokensAttr, executor.cancellationTokens.remove(progressId))
      }
    }
  }
}

/**
 * batch.single() throws unless the batch holds exactly one command; f runs with pluginScope as its
 * CoroutineScope receiver.
 */
private fun <T : GitCommand> executeSingle(
  pluginScope: PluginScope,
  executor: RepositoryCommandsExecutor,
  batch: List<GitCommand>,
  f: suspend CoroutineScope.(git: GitBinary, cmd: T) -> GitOutput,
): Job =
  executeBatch<T>(pluginScope, executor, batch) { git, batch ->
    pluginScope.f(git, batch.single())
  }

/**
 * The unchecked cast relies on executeGitCommands choosing T from the first command's type and on
 * batches being of one class.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : GitCommand> executeBatch(
  pluginScope: PluginScope,
  executor: RepositoryCommandsExecutor,
  batch: List<GitCommand>,
  f: suspend (git: GitBinary, batch: List<T>) -> GitOutput,
): Job {
  if (GitQueue.logger.isInfoEnabled) {
    GitQueue.logger.info("Execute commands of type ${batch.first().javaClass.name}: ${batch.map { it.id }}")
  }
  return pluginScope.launch {
    // Status updater changes are yielded before the command, and again after it in the finally
    // part.
    executor.repository.statusUpdater?.let { updater ->
      change {
        updater.fileStatusUpdater.yieldChanges()
      }
    }
    var output: GitOutput? = null
    try {
      val now = System.currentTimeMillis()
      // executionStarted feeds the execution duration logged after completion.
      batch.forEach { it.executionStarted = now }
      output = executor.repository.shared.withLocked { git ->
        f(git, batch as List<T>)
      }
    }
    catch (ex: RpcException) {
      if (GitQueue.logger.isErrorEnabled) {
        GitQueue.logger.error(ex, "Failed to execute ${batch.map { it.id }}")
      }
      change { createGitProblemNotification(ex.message.orEmpty()) }
    }
    finally {
      // Read after git finishes so the time reflects the index the command produced; the same
      // value goes to confirmRequest and indexMTimeFlow.
      val indexMTime = getIndexMTime(executor.repository)

      change {
        // A null output (RPC failure) or a non-zero exit fails the whole batch; locks for every
        // command in it are released in the same transaction.
        if (output?.exitCode == 0) {
          confirmRequest(batch, indexMTime)
        }
        else {
          failRequest(batch)
        }
        set(executor, RepositoryCommandsExecutor.locksAttr, batch.fold(executor.locks) { locks, cmd -> locks.remove(cmd.id) })
      }
      batch.forEach {
        val exitCode = output?.exitCode
        val now = System.currentTimeMillis()
        val lifetime = (now - it.commandCreated).milliseconds
        val execDuration = (now - it.executionStarted).milliseconds
        if (GitQueue.logger.isDebugEnabled) {
          GitQueue.logger.debug("Execution of ${it.id} completed in ${execDuration.inWholeMilliseconds}ms with code ${exitCode}, lifetime is ${lifetime}ms")
        }
        // Completed after the transaction, so waiters observe the confirmed or failed state; a
        // null exit code completes with false.
        it.executionSucceeded.complete(exitCode == 0)
      }

      executor.repository.statusUpdater?.let { statusUpdater ->
        pluginScope.changeAsync {
          statusUpdater.fileStatusUpdater.yieldChanges()
          statusUpdater.indexMTimeFlow.value = indexMTime
        }
      }
    }
  }
}

/**
 * For each file status whose pending request is one of the batch's ids, the speculative state is
 * cleared, any speculative staged document is deleted and its index time reset to 0.
 */
internal fun ChangeScope.failRequest(batch: List<GitCommand>) {
  for (command in batch) {
    for (fileStatus in entities(FileStatusEntity.pendingRequestAttr, command.id)) {
      fileStatus.run {
        this@failRequest.clearSpeculativeState()
      }

      GitStagedDocumentContentEntity.of(fileStatus.address)?.let { stagedContentEntity ->
        stagedContentEntity.speculativeDocument?.let { document ->
          delete(document)
        }
        set(stagedContentEntity, GitStagedDocumentContentEntity.speculativeDocumentIndexMTimeAttr, 0L)
      }
    }
  }
}

/**
 * Mirrors failRequest: speculative state is persisted and stamped with indexMTime so it can be
 * matched against the index it came from.
 */
internal fun ChangeScope.confirmRequest(batch: List<GitCommand>, indexMTime: Long) {
  for (command in batch) {
    for (fileStatus in entities(FileStatusEntity.pendingRequestAttr, command.id)) {
      fileStatus.run {
        this@confirmRequest.persistSpeculativeState(indexMTime)
      }

      GitStagedDocumentContentEntity.of(fileStatus.address)?.let { stagedDocument ->
        set(stagedDocument, GitStagedDocumentContentEntity.speculativeDocumentIndexMTimeAttr, indexMTime)
      }
    }
  }
}

private suspend fun getIndexMTime(repository: RepositoryEntity): Long {
  // Falls back to the local wall clock when the host has no FsApi or the index has no attributes;
  // that clock can differ from the file host's.
  val fsApi = Filesystem.lookup(repository.worktree.hostId) as FsApi?
  val attrs = fsApi?.fileAttributesOrNull(repository.indexPath.path)
  return if (attrs != null) {
    attrs.lastModified
  }
  else {
    if (GitQueue.logger.isErrorEnabled) {
      GitQueue.logger.error("index attributes are null at ${repository.indexPath}, will use local time! Please, report this issue to Example Software")
    }
    System.currentTimeMillis()
  }
}

internal suspend fun mergeBase(
  binary: GitBinary,
  repo: RepositoryEntity,
  cancellationToken: GitCancellationToken,
): String? {
  // Returns null when HEAD is not a branch or the branch has no remote.
  val localBranch = repo.head as? GitBranchEntity ?: return null
  val remote = localBranch.remote ?: return null
  return binary.exec("merge-base", listOf(localBranch.presentable(), remote.presentable()), repo.worktree, cancellationToken)
    .stdout
    .let {
      // The exit code is not checked; blank stdout, as from a failed run, yields null.
      if (it.isBlank()) null
      else it.trim()
    }
}

internal fun getGitPostUpdateActions(
  hashBefore: String?,
  hashAfter: String?,
  repo: RepositoryEntity,
): List<NotificationButton>? = if (hashBefore != null && hashAfter != null && hashBefore != hashAfter) {
  val diffRef = GitRef.Diff(hashBefore, hashAfter)
  GitPostUpdateHandlerEntity.getActions(repo, diffRef)
}
else {
  null
}

private suspend fun withNotification(
  successTitle: String,
  errorTitle: String,
  stickyError: Boolean = true,
  command: suspend () -> GitOutput,
): GitOutput {
  val output = command()
  change {
    // The Aborted case is only reached for a non-zero exit code and reports cancellation instead
    // of errorTitle; a zero exit produces the success notification with the output.
    if (output.exitStatus.exitCode != 0) {
      if (output.exitStatus is ExitStatus.Aborted) {
        createGitErrorNotification("git ${output.command} was cancelled")
      }
      else {
        createGitErrorNotification(errorTitle, output, stickyError)
      }
    }
    else {
      createGitNotification(successTitle, output)
    }
  }
  return output
}

internal suspend fun withErrorNotification(command: suspend () -> GitOutput): GitOutput {
  val result = command()
  change {
    // Aborted is checked before the exit code; a successful run creates no notification.
    if (result.exitStatus is ExitStatus.Aborted) {
      createGitErrorNotification("git ${result.command} was cancelled")
    }
    else if (result.exitCode != 0) {
      createGitErrorNotification("Failed to ${result.command}", result)
    }
  }
  return result
}

suspend fun RepositoryCommandsExecutor.updateProgress(progressId: BackendProgressId, updater: (BackendProgress) -> BackendProgress?) {
  // Returns without changes when there are no progresses, no entry with this id, or the updater
  // returns null. The replaced entry moves to the end of the list.
  val progress = progresses ?: return
  val progressToUpdate = progress.firstOrNull { it.id == progressId } ?: return
  val newProgress = updater(progressToUpdate) ?: return
  val repo = this
  change {
    set(repo, GlobalProgressProvider.progressesAttr, repo.progresses!!.toMutableList().apply {
      removeIf { it.id == progressId }
      add(newProgress)
    })
  }
}

suspend fun execGit(executor: RepositoryCommandsExecutor, progressId: BackendProgressId? = null, command: suspend (suspend (String) -> Unit) -> GitOutput): GitOutput =
  command { line ->
    if (progressId != null) {
      // Only runs when a progressId is given; each output line becomes the message and
      // matchProgress supplies the fraction. Without an id, lines are discarded.
      val fraction = line.matchProgress()
      executor.updateProgress(progressId) { it.copy(message = line, progress = fraction) }
    }
  }
