package fleet.git.frontend

import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred

/**
 * A git command for a repository's queue (GitQueue.kt). Commands with [allowBatching] run together
 * with the directly following commands of the same class; [executionSucceeded] completes when the
 * command has run, with true for exit code 0.
 */
sealed class GitCommand(val id: UID, val allowBatching: Boolean) {
  /**
   * Wall-clock milliseconds at construction. executionStarted stays 0 until something assigns it.
   */
  val commandCreated: Long = System.currentTimeMillis()
  var executionStarted: Long = 0L
  /**
   * A CompletableDeferred completes only once, so every awaiting caller sees the same single
   * result.
   */
  val executionSucceeded: CompletableDeferred<Boolean> = CompletableDeferred()

  /**
   * Stage, Unstage and Revert are the only subclasses that pass true, so they are the only
   * commands that batch.
   */
  class Stage(id: UID, val paths: List<String>) : GitCommand(id, true)

  class Unstage(id: UID, val paths: List<String>) : GitCommand(id, true)

  class Revert(id: UID, val paths: List<String>) : GitCommand(id, true)

  /**
   * [operation] is the git command that is in progress: "rebase", "merge", "cherry-pick" or "revert".
   */
  class Continue(id: UID, val operation: String) : GitCommand(id, false)

  class Commit(id: UID, val message: String) : GitCommand(id, false)

  class Pull(id: UID, val options: GitPullOptions = GitPullOptions()) : GitCommand(id, false)

  class Push(id: UID, pushOptions: GitPushOptions) : GitCommand(id, false) {
    val options: GitPushOptions = pushOptions
  }

  class Sync(id: UID, val options: GitPullOptions = GitPullOptions()) : GitCommand(id, false)

  class Checkout(id: UID, val branch: String) : GitCommand(id, false)

  class StageFile(id: UID, val path: String) : GitCommand(id, false)

  /**
   * Moves HEAD to [newHead] (read as [ref]) in [mode].
   */
  class Reset(id: UID, val mode: GitResetMode, newHead: String) : GitCommand(id, false) {
    val ref: String = newHead
  }
}

/**
 * The arguments of `git pull` after the command name.
 */
data class GitPullOptions(val args: List<String> = emptyList()) {
  /**
   * The list is returned as is; an empty list means `git pull` with no extra arguments.
   */
  fun toCli(): List<String> = args
}
