package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.frontend.settings.FrontendSettings
import fleet.git.common.GitBinary
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.RepositoryDiscoveryStatus
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsCommit
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.waitFor
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

// The workers started by watchGitSupervisorBlock. Each returns the body of its coroutine.

/** Runs [body]; an exception other than cancellation is logged instead of ending the enclosing worker. */
private suspend fun guarded(what: String, body: suspend () -> Unit) {
  try {
    body()
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Exception) {
    GitWatcher.logger.error(e, "$what failed")
  }
}

/** Repository discovery: the repositories of every workspace root become [RepositoryEntity]s while the root is open. */
internal fun gitWatcherTask1(): suspend CoroutineScope.() -> Unit = {
  each(SharedWorkspaceRootEntity).launchOnEach { root ->
    guarded("discovery of ${root.fileAddress}") { watchWorkspaceRoot(root.fileAddress) }
  }
}

/** Status: the status of each active repository is queried from the host and sent to its updater. */
internal fun gitWatcherTask2(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  val api = GitWatcher.hostApi
  val service = GitWatcher.hostService
  if (api != null && service != null) {
    each(GitStatusUpdater).launchOnEach { updater ->
      guarded("status of ${updater.repository.worktree}") {
        val repository = updater.repository
        val projectId = api.projectRootId(repository.worktree)
        val entry = Triple(updater, service, projectId)
        fun active() = updater.exists() && WatchRepositoriesStatusActiveFilter(entry)
        var slowChecked = false
        while (true) {
          waitFor { active() }
          coroutineScope {
            launch { watchRepositoriesStatusBlock(service, projectId, updater) }
            if (!slowChecked) {
              slowChecked = true
              // The first status still missing after a while: the configuration of git may be the cause.
              launch {
                delay(SLOW_STATUS)
                if (updater.exists() && updater.updatingStatus) {
                  notifyStatusMayBeSlow(pluginScope, Host(repository.worktree.hostId), repository)
                }
              }
            }
            waitFor { !active() }
            coroutineContext.cancelChildren()
          }
        }
      }
    }
  }
}

private val SLOW_STATUS = 10.seconds

/** Status: each complete status batch an updater receives is written to the database. */
internal fun gitWatcherTask3(): suspend CoroutineScope.() -> Unit = {
  each(GitStatusUpdater).launchOnEach { updater ->
    guarded("status updates of ${updater.repository.worktree}") {
      val fileStatusUpdater = updater.fileStatusUpdater
      val repository = updater.repository
      for (msg in updater.messages) {
        if (fileStatusUpdater.receive(msg)) {
          val operation = GitWatcher.git?.let { git -> readInProgressOperation(git, repository) }
          change {
            if (updater.exists()) {
              fileStatusUpdater.yieldChanges()
              if (updater.updatingStatus) updater[GitStatusUpdater.updatingStatusAttr] = false
              if (repository.exists() && repository.inProgressOperation != operation) {
                repository[RepositoryEntity.inProgressOperationAttr] = operation
              }
            }
          }
        }
      }
    }
  }
}

/** Branches: the branches state of each repository follows the host's branch messages. */
internal fun gitWatcherTask4(): suspend CoroutineScope.() -> Unit = {
  val api = GitWatcher.hostApi
  if (api != null) {
    each(GitBranchesState).launchOnEach { holder ->
      guarded("branches of ${holder.repository.worktree}") { watchBranchesRoutine(api, holder.repository, holder) }
    }
  }
}

/**
 * Status: an updater is paused while git commands of its repository run, and activated afterwards with
 * the index time they left, so no status read in between is applied.
 */
internal fun gitWatcherTask5(): suspend CoroutineScope.() -> Unit = {
  each(RepositoryCommandsExecutor).launchOnEach { executor ->
    guarded("status pausing of ${executor.repository.worktree}") {
      val updater = executor.repository.statusUpdater ?: return@guarded
      while (true) {
        waitFor { !executor.exists() || executor.busy }
        if (!executor.exists()) return@guarded
        change { if (updater.exists()) PauseUpdaterChange(updater)(this) }
        waitFor { !executor.exists() || !executor.busy }
        change { if (updater.exists()) ActivateUpdaterChange(updater, updater.indexMTimeFlow.value)(this) }
      }
    }
  }
}

/** Conflicts: the base-result diffs of open conflicts follow their documents. */
internal fun gitWatcherTask6(): suspend CoroutineScope.() -> Unit = {
  updateConflictBaseResultDiff()
}

/** Repository details: remotes, the git user and the authors of each repository, read every [DETAILS_INTERVAL]. */
internal fun gitWatcherTask7(): suspend CoroutineScope.() -> Unit = {
  val git = GitWatcher.git
  if (git != null) {
    each(RepositoryEntity).launchOnEach { repository ->
      while (true) {
        guarded("details of ${repository.worktree}") { updateRepositoryDetails(git, repository) }
        delay(DETAILS_INTERVAL)
      }
    }
  }
}

private val DETAILS_INTERVAL = 30.seconds

/** Sync lists: the outgoing and incoming lists follow the HEAD branch of their repository and its upstream. */
internal fun gitWatcherTask8(): suspend CoroutineScope.() -> Unit = {
  each(GitSyncListsEntity).launchOnEach { syncLists ->
    guarded("sync lists") {
      var last: Pair<GitBranchEntity?, String?>? = null
      Db.versions.collect {
        if (!syncLists.exists()) return@collect
        val repository = syncLists.repository
        val headBranch = repository.head as? GitBranchEntity
        val remoteName = headBranch?.remote?.name?.let { "refs/remotes/$it" }
        val current = headBranch to remoteName
        if (current != last) {
          last = current
          change(SyncListsChangeLambda(headBranch, remoteName, syncLists, repository))
        }
      }
    }
  }
}

/** Sync lists: the commits of the outgoing and incoming lists are loaded again when a branch moves. */
internal fun gitWatcherTask9(): suspend CoroutineScope.() -> Unit = {
  each(GitSyncListsEntity).launchOnEach { syncLists ->
    guarded("sync list commits") {
      var last: List<Any?>? = null
      Db.versions.collect {
        if (!syncLists.exists()) return@collect
        val local = syncLists.local
        val remote = syncLists.remote
        val current = listOf(local, local?.ref?.commit()?.id, remote, remote?.ref?.commit()?.id)
        if (current != last) {
          last = current
          coroutineScope {
            local?.let { launch { guarded("outgoing commits") { SyncListModelLoader(it, remote)(this) } } }
            remote?.let { launch { guarded("incoming commits") { SyncListModelLoader(it, local)(this) } } }
          }
        }
      }
    }
  }
}

/**
 * Auto-fetch: while the setting is on, every repository is fetched when it is found and then once per
 * fetch interval (at least the half minute its schema allows).
 */
internal fun gitWatcherTask10(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  each(RepositoryEntity).launchOnEach { repository ->
    while (true) {
      if (FrontendSettings.get(GitSettingsKeys.autoFetch) && repository.exists()) {
        guarded("auto-fetch of ${repository.worktree}") { pluginScope.autoFetchOperation(repository, "auto-fetch") }
      }
      delay(maxOf(FrontendSettings.get(GitSettingsKeys.fetchInterval), 0.5).minutes)
    }
  }
}

internal fun gitWatcherTask11(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  TODO("staged documents: keep GitStagedDocumentContentEntity.gitDocument at the index content of open files")
}

internal fun gitWatcherTask12(): suspend CoroutineScope.() -> Unit = {
  TODO("document diffs: compute each open document's diff against HEAD and the index (DiffUpdateAction)")
}

internal fun gitWatcherTask14(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  TODO("HEAD diff pairs: load the HEAD editor of each DiffPair (HeadDiffPairUpdater)")
}

internal fun gitWatcherTask15(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  TODO("amend diff pairs: load the amended editor of each amend DiffPair (AmendDiffPairUpdater)")
}

internal fun gitWatcherTask17(): suspend CoroutineScope.() -> Unit = {
  TODO("amend document diffs: compute the diff of each amend pair (AmendDocumentDiffUpdater)")
}

// ---- discovery ----

private data class DiscoveredRepository(
  val worktree: FileAddress,
  val gitDir: GitDir,
  val indexPath: FileAddress,
  val headRefname: String?,
  val headOid: Oid?,
)

/** How deep below a workspace root repositories are looked for. */
private const val DISCOVERY_DEPTH = 2

private suspend fun watchWorkspaceRoot(root: FileAddress) {
  val rootPath = root.path.toNioPath()
  setDiscoveryStatus(rootPath, RepositoryDiscoveryStatus.InProgress)
  val created = ArrayList<RepositoryEntity>()
  try {
    val git = GitWatcher.git
    if (git == null) {
      setDiscoveryStatus(rootPath, RepositoryDiscoveryStatus.Failed(RepositoryDiscoveryStatus.Failed.Error("Git is not found")))
      awaitCancellation()
    }
    val found = try {
      findRepositories(git, root)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      GitWatcher.logger.error(e, "Repository discovery in $root failed")
      setDiscoveryStatus(rootPath, RepositoryDiscoveryStatus.Failed(RepositoryDiscoveryStatus.Failed.Error(e.message ?: "Git failed")))
      awaitCancellation()
    }
    GitWatcher.logger.info { "Repositories in $root: ${found.map { it.worktree }}" }
    change {
      for (repo in found) {
        if (entity(RepositoryEntity.worktreeAttr, repo.worktree) == null) {
          created.add(createRepository(repo.worktree, repo.gitDir, repo.indexPath, repo.headRefname, repo.headOid))
        }
      }
    }
    setDiscoveryStatus(rootPath, null)
    awaitCancellation()
  }
  finally {
    withContext(NonCancellable) {
      change {
        created.filter { it.exists() }.forEach { deleteRepository(it) }
      }
      setDiscoveryStatus(rootPath, null)
    }
  }
}

/** Sets (or with null, removes) the discovery status of the workspace root [root]. */
private suspend fun setDiscoveryStatus(root: Path, status: RepositoryDiscoveryStatus?) {
  change {
    val state = RepositoryDiscoveryState.singleOrNull() ?: return@change
    val statuses = state.repositoryStatus
    // Not `statuses - root`: a Path is an Iterable of its names, so minus would take those out instead.
    val updated = if (status == null) statuses.filterKeys { it != root } else statuses + (root to status)
    if (updated != statuses) state[RepositoryDiscoveryState.repositoryStatusAttr] = updated
  }
}

/** The repository containing [root], or else those in its folders down to [DISCOVERY_DEPTH]. */
private suspend fun findRepositories(git: GitBinary, root: FileAddress): List<DiscoveredRepository> {
  readRepository(git, root)?.let { return listOf(it) }
  val candidates = ArrayList<Path>()
  fun scan(dir: Path, depth: Int) {
    if (depth > DISCOVERY_DEPTH) return
    val children = try {
      Files.list(dir).use { stream -> stream.iterator().asSequence().filter { it.isDirectory() && !it.name.startsWith(".") }.toList() }
    }
    catch (_: java.io.IOException) {
      return
    }
    for (child in children.sorted()) {
      if (Files.exists(child.resolve(".git"))) candidates.add(child) else scan(child, depth + 1)
    }
  }
  scan(root.path.toNioPath(), 1)
  return candidates.mapNotNull { readRepository(git, FileAddress(root.hostId, ProtocolPath.of(it))) }.distinctBy { it.worktree }
}

/** The repository [dir] belongs to, or null when it belongs to none. */
private suspend fun readRepository(git: GitBinary, dir: FileAddress): DiscoveredRepository? {
  val paths = git.exec("rev-parse", listOf("--show-toplevel", "--absolute-git-dir", "--git-path", "index"), dir)
  if (paths.exitCode != 0) return null
  val lines = paths.outputLines()
  if (lines.size < 3) return null
  val dirPath = dir.path.toNioPath()
  val worktree = FileAddress(dir.hostId, ProtocolPath.of(lines[0]))
  val indexPath = FileAddress(dir.hostId, ProtocolPath.of(dirPath.resolve(lines[2])))
  val headRefname = git.exec("symbolic-ref", listOf("-q", "HEAD"), worktree).takeIf { it.exitCode == 0 }?.stdout?.trim()
  // An unborn branch (no commit yet) has no HEAD commit.
  val headOid = git.exec("rev-parse", listOf("-q", "--verify", "HEAD"), worktree).takeIf { it.exitCode == 0 }?.stdout?.trim()?.let(::Oid)
  return DiscoveredRepository(worktree, GitDir(lines[1]), indexPath, headRefname, headOid)
}

// ---- operation in progress ----

/** The operation that stopped in [repository] waiting to be continued, as the files of its git directory show. */
private suspend fun readInProgressOperation(git: GitBinary, repository: RepositoryEntity): InProgressOperation? {
  val worktree = repository.worktree
  val gitDir = Path.of(repository.gitDir.value)
  fun read(name: String): String? =
    gitDir.resolve(name).takeIf { Files.isRegularFile(it) }?.let { runCatching { Files.readString(it).trim() }.getOrNull() }
  suspend fun commit(revision: String?): VcsCommit? = revision?.let { git.revisionOrNull(worktree, it) }

  val rebaseDir = listOf("rebase-merge", "rebase-apply").firstOrNull { Files.isDirectory(gitDir.resolve(it)) }
  return when {
    rebaseDir != null -> {
      val onto = commit(read("$rebaseDir/onto")) ?: return null
      val current = commit(read("REBASE_HEAD") ?: read("$rebaseDir/stopped-sha")) ?: return null
      val headName = read("$rebaseDir/head-name")?.takeIf { it.startsWith("refs/") }
      InProgressOperation.Rebase(onto, current, headName)
    }
    read("MERGE_HEAD") != null -> commit("MERGE_HEAD")?.let { InProgressOperation.Merge(it) }
    read("CHERRY_PICK_HEAD") != null -> commit("CHERRY_PICK_HEAD")?.let { InProgressOperation.CherryPick(it) }
    read("REVERT_HEAD") != null -> commit("REVERT_HEAD")?.let { InProgressOperation.Revert(it) }
    else -> null
  }
}

// ---- repository details ----

private suspend fun updateRepositoryDetails(git: GitBinary, repository: RepositoryEntity) {
  val worktree = repository.worktree
  val remotes = git.exec("remote", emptyList(), worktree).takeIf { it.exitCode == 0 }?.outputLines()?.map { GitRemote(it.trim()) }
  val config = git.config(worktree)
  val name = config["user.name"]
  val email = config["user.email"]
  val user = if (name != null && email != null) VcsAuthor(name, email) else null
  val authors = git.exec("log", listOf("--all", "--max-count=$AUTHORS_COMMITS", "--format=%an%x00%ae"), worktree)
    .takeIf { it.exitCode == 0 }
    ?.outputLines()
    ?.mapNotNull { line -> line.split('\u0000').takeIf { it.size == 2 }?.let { VcsAuthor(it[0], it[1]) } }
    ?.distinct()
    .orEmpty()
  change {
    if (!repository.exists()) return@change
    if (remotes != null && remotes != repository.remotes) repository[RepositoryEntity.remotesAttr] = remotes
    val known = repository.authors
    if (user != null) {
      if (user != repository.gitUser || !known.containsAll(authors)) authorsUpdate(repository, authors, user, this)
    }
    else {
      if (!known.containsAll(authors)) repository[RepositoryEntity.authorsAttr] = (known + authors).toPersistentSet()
      if (repository.gitUser != null) repository[RepositoryEntity.gitUserAttr] = null
    }
  }
}

/** How many of the latest commits the authors are taken from. */
private const val AUTHORS_COMMITS = 10000
