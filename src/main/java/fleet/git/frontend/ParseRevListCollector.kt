/*
 * Turns rev-list output lines into VcsCommit values with a two-state parser. While messageBuilder
 * is null, a non-empty line is a NUL-separated header that is stored in commitInfo. After that,
 * lines are appended to the message until one ends in NUL, which completes the commit and sends it
 * downstream. The Ref cells keep this state between emit calls.
 */
package fleet.git.frontend

import fleet.git.protocol.Oid
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ParseRevListCollector<T>(
  private val downstream: FlowCollector<VcsCommit>,
  private val messageBuilder: Ref.ObjectRef<StringBuilder?>,
  private val commitInfo: Ref.ObjectRef<CommitInfo>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val line = value as String

    val builder = messageBuilder.element
    val output = if (builder != null) {
      builder.apply {
        // NUL markers are stripped, and appendLine adds a newline after each line.
        appendLine(line.trimEnd(0.toChar()))
      }

      if (line.endsWith(0.toChar())) {
        // The message splits at its first blank line, so lines "Fix", "", "Details\0" give
        // "Fix\n\nDetails\n", oneLiner "Fix" and body "Details\n". The !! throws if no header was
        // stored.
        val commitData = VcsCommit(
          oid = commitInfo.element.commit!!,
          short = commitInfo.element.short!!,
          parents = commitInfo.element.parents!!,
          meta = VcsCommitMeta(
            oneLiner = builder.toString().split("\n\n", limit = 2)
              .getOrElse(index = 0) { "" },
            body = builder.toString().split("\n\n", limit = 2)
              .getOrElse(index = 1) { "" },
            author = VcsAuthor(
              name = commitInfo.element.name!!,
              email = commitInfo.element.email!!
            ),
            authorTimestamp = commitInfo.element.authorTimestamp!!,
            commitTimestamp = commitInfo.element.commiterTimestamp!!
          )
        )
        // Resetting both cells makes the next non-empty line parse as a header.
        commitInfo.element = CommitInfo()
        messageBuilder.element = null
        commitData
      }
      else {
        null
      }
    }
    else {
      // <OID>%x00<short>%x00<parents>%x00<author-name>%x00<author-email>%x00%at%x00<committer-timestamp>

      if (line.isNotEmpty()) {
        val commitLine = line.split(0.toChar())
        with(commitInfo.element) {
          this.commit = Oid(commitLine[0])
          this.short = commitLine[1]
          // Parents are space-separated, and a blank field gives an empty list.
          this.parents = commitLine[2].split(' ').filter { it.isNotBlank() }.map { Oid(it) }
          this.name = commitLine[3]
          this.email = commitLine[4]
          // Unparseable timestamps fall back to 0 instead of failing.
          this.authorTimestamp = commitLine[5].toLongOrNull() ?: 0
          this.commiterTimestamp = commitLine[6].toLongOrNull() ?: 0
        }

        messageBuilder.element = StringBuilder()
      }

      null
    }

    output?.let {
      downstream.emit(it)
    }
  }

}
