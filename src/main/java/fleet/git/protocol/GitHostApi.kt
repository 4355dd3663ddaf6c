package fleet.git.protocol

import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import kotlinx.coroutines.flow.Flow

/**
 * What the host side of the plugin (where git runs) tells the front end about its repositories.
 */
interface GitHostApi {
  /**
   * The branches of the repository at [worktree]: every branch as [ProtocolBranchMessage.Upsert], then
   * [ProtocolBranchMessage.EndOfBatch]; after that, each change as it happens, again ended by
   * [ProtocolBranchMessage.EndOfBatch]. The flow does not end by itself.
   */
  fun branches(worktree: ProtocolPath): Flow<ProtocolBranchMessage>

  /**
   * The status of the repository of [projectId], as batches of [StatusApiMessage] (see there), each time it
   * changes. Batches taken from an index older than [minIndexMTime] are left out. The flow does not end by
   * itself.
   */
  fun queryStatus(projectId: ProjectRootId, minIndexMTime: Long): Flow<StatusApiMessage>
}

/**
 * One message of a status batch: [Begin], then a [File] for every file that is not unchanged (and a
 * [Conflict] for every conflicted one), then [End]. A file missing from a batch is unchanged.
 */
sealed class StatusApiMessage {
  /**
   * Starts a batch. Unchanged files are never sent, so a consumer collects the files until End and
   * then replaces the whole previous set: a file from the last batch that is missing from this one
   * has become unchanged, which a merge of the two batches would never show.
   */
  data object Begin : StatusApiMessage()

  /** [path] is relative to the worktree ("src/a.kt"); [oldPath] is the source of a move. */
  data class File(
    val path: String,
    val oldPath: String?,
    val staged: GitFileStatus,
    val unstaged: GitFileStatus,
  ) : StatusApiMessage()

  /** [path] is conflicted; [sides] holds the blobs of its three index stages. */
  data class Conflict(val path: String, val sides: fleet.git.protocol.Conflict) : StatusApiMessage()

  /**
   * The batch is complete. [indexMTime] is the modification time of the index it was read from; HEAD
   * points at the branch [headRefname] (null when detached) and the commit [headOid] (null before the
   * first commit).
   */
  data class End(
    val indexMTime: Long,
    val headRefname: String?,
    val headOid: Oid?,
    val headShortOid: String?,
  ) : StatusApiMessage()
}
