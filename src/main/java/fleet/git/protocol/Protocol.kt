package fleet.git.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A git object id, as git prints it. */
@Serializable
data class Oid(val oid: String) {
  /**
   * Gives the bare id, so an Oid can go straight into git arguments and string templates.
   */
  override fun toString(): String = oid
}

@Serializable
data class VcsAuthor(val name: String, val email: String)

/** A commit's message and authorship; timestamps are seconds since the epoch. */
@Serializable
data class VcsCommitMeta(
  val oneLiner: String,
  val body: String,
  val author: VcsAuthor,
  val authorTimestamp: Long,
  val commitTimestamp: Long,
) {
  /**
   * The same value as commitTimestamp, in seconds since the epoch.
   */
  val commiterTimestampSec: Long get() = commitTimestamp
}

/** The whole message: subject and body. */
val VcsCommitMeta.message: String
  get() = if (body.isBlank()) oneLiner else "$oneLiner\n\n$body"

/** The author date, formatted for a list row. */
val VcsCommitMeta.timestamp: String
  get() = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    .format(Instant.ofEpochSecond(authorTimestamp).atZone(ZoneId.systemDefault()))

@Serializable
data class VcsCommit(val oid: Oid, val short: String, val parents: List<Oid>, val meta: VcsCommitMeta)

/** A commit of the log with its position in the log's output. */
data class VcsGraphNode(val commit: VcsCommit, val logOffset: Long)

/**
 * A branch: [refname] is the full ref (`refs/heads/main`, `refs/remotes/origin/main`), [remote] the remote of a
 * remote branch or the upstream's remote of a local one, [ahead]/[behind] the counts against its upstream,
 * [upstream] the full ref of a local branch's upstream (`refs/remotes/origin/main`).
 */
@Serializable
data class VcsBranch(
  val refname: String,
  val oid: Oid,
  val shortOid: String,
  val local: Boolean,
  val remote: String?,
  val ahead: Long,
  val behind: Long,
  val updateSec: Long,
  val upstream: String? = null,
)

enum class GitFileStatus { Added, Modified, Removed, Moved, Conflict, Unchanged }

/** What a log query starts from: one commit, or the commits of [to] that are not in [from]. */
sealed class GitRef {
  /**
   * Becomes git's two-dot range: Diff("main", "topic") gives "main..topic", the commits reachable
   * from topic but not from main.
   */
  data class Diff(val from: String, val to: String) : GitRef()
  data class Commit(val oid: Oid) : GitRef()

  /** The revision argument git takes for this ref. */
  fun toGit(): String = when (this) {
    is Diff -> "$from..$to"
    is Commit -> oid.oid
  }
}

data class VcsGraphQuery(
  val ref: GitRef,
  val trailingArgs: List<String> = emptyList(),
  val text: String = "",
  val fromOffset: Long = 0,
)

/**
 * Upserts and Deletes apply to the known branch set; the set is complete and consistent only at
 * EndOfBatch.
 */
sealed class ProtocolBranchMessage {
  data class Upsert(val branch: VcsBranch) : ProtocolBranchMessage()
  data class Delete(val refname: String) : ProtocolBranchMessage()
  /**
   * Marks the end of the first full listing, and after that the end of each group of changes.
   */
  object EndOfBatch : ProtocolBranchMessage()
}

/** The blob ids of a conflicted file's three index stages. */
@Serializable
data class Conflict(val our: String, val base: String, val their: String)
