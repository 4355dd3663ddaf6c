package fleet.git.common

import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.git.frontend.RepositoryShared
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/** The git of this machine (every host of the workspace is this machine), looked up once. */
private val localGit: GitBinary? by lazy { GitBinary.find() }

/** The git binary of [host]; throws when none is found on its PATH. */
fun gitBinary(host: Host): GitBinary =
  localGit ?: error("git is not found on the PATH of host ${host.hostId}")

/**
 * Runs [body] with the git of [host]. A failure (no git, or an exception of [body]) is returned, not
 * thrown; cancellation is still thrown.
 */
suspend fun <T> withGit(host: Host, body: suspend (GitBinary) -> T): Result<T> =
  try {
    // gitBinary is called inside the try, so a missing git becomes a failure too.
    Result.success(body(gitBinary(host)))
  }
  catch (e: CancellationException) {
    // Without this rethrow, catching Exception would also swallow cancellation.
    throw e
  }
  catch (e: Exception) {
    Result.failure(e)
  }

/**
 * One mutex per worktree, created on first use and never removed.
 */
private val repositoryLocks = ConcurrentHashMap<FileAddress, Mutex>()

/**
 * Runs [body] with the git of the repository's host while no other caller runs git through this
 * lock on the same worktree.
 */
suspend fun <T> RepositoryShared.withLocked(body: suspend (git: GitBinary) -> T): T {
  val mutex = repositoryLocks.computeIfAbsent(worktree) { Mutex() }
  return mutex.withLock {
    // The host is taken from the worktree's hostId.
    body(gitBinary(Host(worktree.hostId)))
  }
}
