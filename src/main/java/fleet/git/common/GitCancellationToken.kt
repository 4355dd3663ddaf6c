package fleet.git.common

import fleet.api.exec.Process
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Cancels git runs from outside their coroutine: put it in the coroutine context of the work (or pass
 * it to [GitBinary.exec]); [cancel] aborts every git process started with it, and any started later.
 */
class GitCancellationToken : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<GitCancellationToken>

  /**
   * Guarded by its own lock.
   */
  private val running = HashSet<Process>()

  @Volatile
  var isCancelled: Boolean = false
    private set

  fun cancel() {
    // isCancelled is set under the lock, so register cannot add a process after this snapshot. The
    // abort calls run outside the lock.
    val processes = synchronized(running) {
      isCancelled = true
      running.toList()
    }
    processes.forEach { it.abort() }
  }

  /** Registers [process] while it runs; false (and the process aborted) when already cancelled. */
  internal fun register(process: Process): Boolean {
    synchronized(running) {
      if (!isCancelled) {
        running.add(process)
        return true
      }
    }
    // The process is aborted outside the lock.
    process.abort()
    return false
  }

  internal fun unregister(process: Process) {
    synchronized(running) { running.remove(process) }
  }
}
