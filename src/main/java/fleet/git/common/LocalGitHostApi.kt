/*
 * Serves the git host protocol on this machine by running git in a loop that ends only when the
 * collector is cancelled. branches diffs each for-each-ref snapshot against the last one it sent
 * and emits only upserts and deletes, each batch closed by EndOfBatch. queryStatus reruns
 * porcelain v2 status and emits a Begin…End batch whenever it differs from the previous one. A
 * worktree must first get an id from projectRootId, which fills the two maps; queryStatus fails
 * for any other id. A failed git run emits nothing for that round.
 */
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.git.protocol.Conflict
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.GitHostApi
import fleet.git.protocol.Oid
import fleet.git.protocol.ProtocolBranchMessage
import fleet.git.protocol.StatusApiMessage
import fleet.git.protocol.VcsBranch
import fleet.util.UID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The [GitHostApi] of this machine: it runs [git] in the repositories and polls them for changes every
 * [pollInterval]. A repository is known to [queryStatus] by the id [projectRootId] gives its worktree.
 */
class LocalGitHostApi(private val git: GitBinary, private val pollInterval: Duration = 2.seconds) : GitHostApi {
  /**
   * Written only inside the computeIfAbsent of projectRootId, so each worktree gets exactly one
   * id.
   */
  private val worktrees = ConcurrentHashMap<ProjectRootId, FileAddress>()
  private val ids = ConcurrentHashMap<FileAddress, ProjectRootId>()

  /** The id under which [queryStatus] knows the repository at [worktree]; the same one each time. */
  fun projectRootId(worktree: FileAddress): ProjectRootId =
    ids.computeIfAbsent(worktree) { ProjectRootId(UID.random()).also { worktrees[it] = worktree } }

  override fun branches(worktree: ProtocolPath): Flow<ProtocolBranchMessage> = flow {
    val address = FileAddress(FileAddress.LOCAL_HOST_ID, worktree)
    var known: Map<String, VcsBranch>? = null
    while (true) {
      // A failed run leaves known untouched, so the next successful round is diffed against the
      // last snapshot actually sent.
      val current = readBranches(address)
      if (current != null) {
        val previous = known ?: emptyMap()
        // A branch is upserted when its refname is absent from the previous snapshot or its entry
        // there is not equal to it.
        val upserts = current.values.filter { previous[it.refname] != it }
        val deletes = previous.keys.filter { it !in current }
        // The first batch is sent even when empty, so the receiver knows the list is complete.
        if (known == null || upserts.isNotEmpty() || deletes.isNotEmpty()) {
          upserts.forEach { emit(ProtocolBranchMessage.Upsert(it)) }
          deletes.forEach { emit(ProtocolBranchMessage.Delete(it)) }
          emit(ProtocolBranchMessage.EndOfBatch)
        }
        known = current
      }
      delay(pollInterval)
    }
  }

  override fun queryStatus(projectId: ProjectRootId, minIndexMTime: Long): Flow<StatusApiMessage> = flow {
    val worktree = requireNotNull(worktrees[projectId]) { "unknown project root $projectId" }
    // Resolved once per flow; when rev-parse fails the mtime reads as 0, so status runs only if
    // minIndexMTime is 0 or less.
    val indexPath = indexPath(worktree)
    var last: List<StatusApiMessage>? = null
    while (true) {
      // Example: with minIndexMTime 1000 and an index mtime of 900, no status is read until the
      // index is written again.
      val indexMTime = indexPath?.let { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrNull() } ?: 0L
      if (indexMTime >= minIndexMTime) {
        val batch = readStatus(worktree, indexMTime)
        // A failed status keeps last, so the next success is compared with the last batch emitted.
        if (batch != null && batch != last) {
          batch.forEach { emit(it) }
          last = batch
        }
      }
      delay(pollInterval)
    }
  }

  private suspend fun indexPath(worktree: FileAddress): Path? {
    val output = git.exec("rev-parse", listOf("--git-path", "index"), worktree)
    if (output.exitCode != 0) return null
    // Path.resolve keeps an absolute output as is and joins a relative one to the worktree.
    return worktree.path.toNioPath().resolve(output.stdout.trim())
  }

  /** One status batch of [worktree], or null when git failed. */
  private suspend fun readStatus(worktree: FileAddress, indexMTime: Long): List<StatusApiMessage>? {
    val output = git.exec("status", listOf("--porcelain=v2", "-z", "--branch", "--untracked-files=all"), worktree)
    if (output.exitCode != 0) return null
    val files = ArrayList<StatusApiMessage>()
    var headRefname: String? = null
    var headOid: Oid? = null
    // With -z each entry ends in NUL, so the last element is empty and matches no case.
    val entries = output.stdout.split('\u0000')
    var i = 0
    while (i < entries.size) {
      val entry = entries[i++]
      when {
        entry.startsWith("# branch.oid ") ->
          headOid = entry.removePrefix("# branch.oid ").takeIf { it != "(initial)" }?.let(::Oid)
        entry.startsWith("# branch.head ") ->
          headRefname = entry.removePrefix("# branch.head ").takeIf { it != "(detached)" }?.let { "refs/heads/$it" }
        entry.startsWith("1 ") -> {
          // Layout "1 XY sub mH mI mW hH hI path"; the limit keeps spaces of the path in
          // fields[8]. X is the staged code, Y the worktree one, so ".M" gives Unchanged,
          // Modified.
          val fields = entry.split(' ', limit = 9)
          files.add(StatusApiMessage.File(fields[8], null, fileStatus(fields[1][0]), fileStatus(fields[1][1])))
        }
        entry.startsWith("2 ") -> {
          // A move: the next entry is the path it was moved from.
          val fields = entry.split(' ', limit = 10)
          // Consuming the origin path here keeps the loop from reading it as an entry of its own.
          val oldPath = entries.getOrNull(i++)
          files.add(StatusApiMessage.File(fields[9], oldPath, fileStatus(fields[1][0]), fileStatus(fields[1][1])))
        }
        entry.startsWith("u ") -> {
          // Layout "u XY sub m1 m2 m3 mW h1 h2 h3 path": the stage hashes are fields 7 to 9 and
          // the path is field 10.
          val fields = entry.split(' ', limit = 11)
          files.add(StatusApiMessage.File(fields[10], null, GitFileStatus.Conflict, GitFileStatus.Conflict))
          // Stage 1 is the common base, 2 ours, 3 theirs.
          files.add(StatusApiMessage.Conflict(fields[10], Conflict(our = fields[8], base = fields[7], their = fields[9])))
        }
        // An untracked file is one that staging would add.
        entry.startsWith("? ") ->
          files.add(StatusApiMessage.File(entry.removePrefix("? "), null, GitFileStatus.Unchanged, GitFileStatus.Added))
      }
    }
    return buildList {
      add(StatusApiMessage.Begin)
      addAll(files)
      // The short oid is the first seven characters of HEAD; both are null on an unborn branch.
      add(StatusApiMessage.End(indexMTime, headRefname, headOid, headOid?.oid?.take(7)))
    }
  }

  /**
   * Any other code, such as '.', counts as Unchanged.
   */
  private fun fileStatus(code: Char): GitFileStatus = when (code) {
    'M', 'T' -> GitFileStatus.Modified
    'A', 'C' -> GitFileStatus.Added
    'D' -> GitFileStatus.Removed
    'R' -> GitFileStatus.Moved
    'U' -> GitFileStatus.Conflict
    else -> GitFileStatus.Unchanged
  }

  /** The local and remote branches of [worktree] by refname, or null when git failed. */
  private suspend fun readBranches(worktree: FileAddress): Map<String, VcsBranch>? {
    // The %00 escapes make for-each-ref separate the seven fields with NUL bytes.
    val format = "--format=%(refname)%00%(objectname)%00%(objectname:short)%00%(upstream:remotename)%00" +
                 "%(upstream:track,nobracket)%00%(committerdate:unix)%00%(upstream)"
    val output = git.exec("for-each-ref", listOf(format, "refs/heads", "refs/remotes"), worktree)
    if (output.exitCode != 0) return null
    return output.outputLines().mapNotNull { line ->
      val fields = line.split('\u0000')
      if (fields.size < 7) return@mapNotNull null
      val refname = fields[0]
      // refs/remotes/origin/HEAD only points at another remote branch.
      if (refname.endsWith("/HEAD")) return@mapNotNull null
      val local = refname.startsWith("refs/heads/")
      // A track of "ahead 2, behind 1" gives ahead 2 and behind 1; an empty one gives 0 for both.
      // A remote branch takes its remote from the refname, so "refs/remotes/origin/main" gives
      // "origin".
      val track = fields[4]
      VcsBranch(
        refname = refname,
        oid = Oid(fields[1]),
        shortOid = fields[2],
        local = local,
        remote = if (local) fields[3].ifEmpty { null } else refname.removePrefix("refs/remotes/").substringBefore('/'),
        ahead = Regex("""ahead (\d+)""").find(track)?.groupValues?.get(1)?.toLong() ?: 0L,
        behind = Regex("""behind (\d+)""").find(track)?.groupValues?.get(1)?.toLong() ?: 0L,
        updateSec = fields[5].toLongOrNull() ?: 0L,
        upstream = fields[6].ifEmpty { null },
      )
    }.associateBy { it.refname }
  }
}
