package fleet.git.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/** Logger of the command queue (GitQueue.kt). */
object GitQueue {
  /**
   * Each object gives its logger its own name, so the three areas can be told apart in the log.
   */
  val logger: KLogger = KLoggers.logger(GitQueue::class)
}

/** Logger of the diff parsing (GitDiff.kt). */
object GitDiff {
  val logger: KLogger = KLoggers.logger(GitDiff::class)
}

/** Logger of the log loading (GitLogRunHandler.kt). */
object GitLog {
  val logger: KLogger = KLoggers.logger(GitLog::class)
}
