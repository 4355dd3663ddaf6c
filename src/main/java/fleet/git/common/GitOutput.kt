package fleet.git.common

import fleet.api.ExitStatus
import fleet.api.exitCode

/**
 * What one git run left behind: how it ended, its standard output and error, and the command line
 * (without the git binary) for messages.
 */
class GitOutput(
  val exitStatus: ExitStatus,
  val stdout: String,
  val stderr: String,
  val command: String,
) {
  /** The exit code; an aborted run counts as -1. */
  val exitCode: Int get() = exitStatus.exitCode

  /** Standard output (whose lines end with a newline) followed by standard error, for notifications. */
  fun combinedOutput(): String =
    if (stderr.isEmpty()) stdout
    else if (stdout.isEmpty()) stderr
    else "$stdout$stderr"

  /** This output; throws when git ended with a non-zero code or was aborted. */
  fun throwIfNonZero(): GitOutput {
    // The message holds the command and the trimmed output. stdout already ends with a newline, so
    // combinedOutput joins it to stderr without a separator.
    check(exitCode == 0) { "git $command failed with exit code $exitStatus: ${combinedOutput().trim()}" }
    return this
  }

  /** The lines of the standard output, without a trailing empty one. */
  fun outputLines(): List<String> =
    if (stdout.isEmpty()) emptyList() else stdout.lines().let { if (it.last().isEmpty()) it.dropLast(1) else it }

  /**
   * For example, "git status: " followed by the exit status.
   */
  override fun toString(): String = "git $command: $exitStatus"
}
