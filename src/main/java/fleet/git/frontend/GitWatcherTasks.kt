package fleet.git.frontend

import andel.intervals.Intervals
import andel.operation.Operation
import andel.text.LineEnding
import andel.text.Text
import andel.text.textLines
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.MergeConflict
import fleet.diff.common.SideBySideChunk
import fleet.diff.common.SideBySideDiff
import fleet.diff.common.ijDiff
import fleet.diff.frontend.createDiffEditorEntity
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.frontend.document.DisabledRanges
import fleet.kernel.withEntities
import kotlinx.coroutines.withTimeoutOrNull
import noria.model.components.editor.MarkupData
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.frontend.settings.FrontendSettings
import fleet.git.common.GitBinary
import fleet.git.common.GitOutput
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
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

// The workers started by watchGitSupervisorBlock. Each returns the body of its coroutine.

/** Runs [body]; an exception other than cancellation is logged instead of ending the enclosing worker. */
private suspend fun guarded(what: String, body: suspend () -> Unit) {
  try {
    body()
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown so that stopping a worker is not logged as a failure.
    throw e
  }
  catch (e: Exception) {
    GitWatcher.logger.error(e, "$what failed")
  }
}

/** Repository discovery: the repositories of every workspace root become [RepositoryEntity]s while the root is open. */
internal fun watchRepositoryDiscovery(): suspend CoroutineScope.() -> Unit = {
  each(SharedWorkspaceRootEntity).launchOnEach { root ->
    guarded("discovery of ${root.fileAddress}") { watchWorkspaceRoot(root.fileAddress) }
  }
}

/** Status: the status of each active repository is queried from the host and sent to its updater. */
internal fun watchRepositoryStatus(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  val api = GitWatcher.hostApi
  val service = GitWatcher.hostService
  if (api != null && service != null) {
    // One coroutine per status updater; the host project id is looked up once for it.
    each(GitStatusUpdater).launchOnEach { updater ->
      guarded("status of ${updater.repository.worktree}") {
        val repository = updater.repository
        val projectId = api.projectRootId(repository.worktree)
        val entry = Triple(updater, service, projectId)
        fun active() = updater.exists() && WatchRepositoriesStatusActiveFilter(entry)
        // The slow-status check runs only on the first activation, not again each time the updater
        // becomes active.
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
                // Still updating after SLOW_STATUS means no complete batch has been written yet
                // (writeStatusBatches clears the flag).
                if (updater.exists() && updater.updatingStatus) {
                  notifyStatusMayBeSlow(pluginScope, Host(repository.worktree.hostId), repository)
                }
              }
            }
            waitFor { !active() }
            // Stops the status watcher and any pending slow check; without this, coroutineScope
            // would wait for them and never return to waitFor.
            coroutineContext.cancelChildren()
          }
        }
      }
    }
  }
}

private val SLOW_STATUS = 10.seconds

/** Status: each complete status batch an updater receives is written to the database. */
internal fun writeStatusBatches(): suspend CoroutineScope.() -> Unit = {
  each(GitStatusUpdater).launchOnEach { updater ->
    guarded("status updates of ${updater.repository.worktree}") {
      val fileStatusUpdater = updater.fileStatusUpdater
      val repository = updater.repository
      for (msg in updater.messages) {
        // True only once a batch is complete; partial batches write nothing.
        if (fileStatusUpdater.receive(msg)) {
          // Read outside the change because it runs git and reads files.
          val operation = GitWatcher.git?.let { git -> readInProgressOperation(git, repository) }
          change {
            // The updater or repository may have been deleted while the operation was read.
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
internal fun watchBranches(): suspend CoroutineScope.() -> Unit = {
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
internal fun pauseUpdatersDuringCommands(): suspend CoroutineScope.() -> Unit = {
  each(RepositoryCommandsExecutor).launchOnEach { executor ->
    guarded("status pausing of ${executor.repository.worktree}") {
      // Without an updater there is nothing to pause and the worker ends.
      val updater = executor.repository.statusUpdater ?: return@guarded
      while (true) {
        waitFor { !executor.exists() || executor.busy }
        if (!executor.exists()) return@guarded
        change { if (updater.exists()) PauseUpdaterChange(updater)(this) }
        waitFor { !executor.exists() || !executor.busy }
        // The index time left by the commands marks statuses read before it as stale.
        change { if (updater.exists()) ActivateUpdaterChange(updater, updater.indexMTimeFlow.value)(this) }
      }
    }
  }
}

/** Conflicts: the base-result diffs of open conflicts follow their documents. */
internal fun watchConflictDiffs(): suspend CoroutineScope.() -> Unit = {
  updateConflictBaseResultDiff()
}

/** Repository details: remotes, the git user and the authors of each repository, read every [DETAILS_INTERVAL]. */
internal fun watchRepositoryDetails(): suspend CoroutineScope.() -> Unit = {
  val git = GitWatcher.git
  if (git != null) {
    each(RepositoryEntity).launchOnEach { repository ->
      while (true) {
        // A failure is logged and the details are read again after DETAILS_INTERVAL.
        guarded("details of ${repository.worktree}") { updateRepositoryDetails(git, repository) }
        delay(DETAILS_INTERVAL)
      }
    }
  }
}

private val DETAILS_INTERVAL = 30.seconds

/** Sync lists: the outgoing and incoming lists follow the HEAD branch of their repository and its upstream. */
internal fun watchSyncListBranches(): suspend CoroutineScope.() -> Unit = {
  each(GitSyncListsEntity).launchOnEach { syncLists ->
    guarded("sync lists") {
      var last: Triple<GitBranchEntity?, String?, Boolean>? = null
      Db.versions.collect {
        if (!syncLists.exists()) return@collect
        val repository = syncLists.repository
        val headBranch = repository.head as? GitBranchEntity
        // For example, remote "origin" gives "refs/remotes/origin".
        val remoteName = headBranch?.remote?.name?.let { "refs/remotes/$it" }
        // the upstream's own branch message may come after the head branch's: the lists are bound again once it is known
        val current = Triple(headBranch, remoteName, remoteName?.let { findBranch(repository, it) } != null)
        // The lists are changed only when the head branch, its upstream name or whether that
        // upstream exists changes.
        if (current != last) {
          last = current
          change(SyncListsChangeLambda(headBranch, remoteName, syncLists, repository))
        }
      }
    }
  }
}

/** Sync lists: the commits of the outgoing and incoming lists are loaded afresh when a branch moves. */
internal fun loadSyncListCommits(): suspend CoroutineScope.() -> Unit = {
  each(GitSyncListsEntity).launchOnEach { syncLists ->
    guarded("sync list commits") {
      var last: List<Any?>? = null
      Db.versions.collect {
        if (!syncLists.exists()) return@collect
        val local = syncLists.local
        val remote = syncLists.remote
        // a list pointed at another branch loads again, even at the same commit
        val current = listOf(local, local?.ref, local?.ref?.commit()?.id, remote, remote?.ref, remote?.ref?.commit()?.id)
        if (current != last) {
          last = current
          // each load starts afresh: loadCommits goes on from a list's presentation and stops at a finished one
          change { listOfNotNull(local, remote).forEach { it[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty() } }
          // Waits for both loads, so the next database version is looked at only once they end.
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
internal fun autoFetchRepositories(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  each(RepositoryEntity).launchOnEach { repository ->
    while (true) {
      // Read on every round, so switching the setting on takes effect within one interval without
      // restarting the loop.
      if (FrontendSettings.get(GitSettingsKeys.autoFetch) && repository.exists()) {
        guarded("auto-fetch of ${repository.worktree}") { pluginScope.autoFetchOperation(repository, "auto-fetch") }
      }
      // Never below half a minute: 0.2 gives 30 seconds, 5 gives 5 minutes.
      delay(maxOf(FrontendSettings.get(GitSettingsKeys.fetchInterval), 0.5).minutes)
    }
  }
}

/**
 * Git contents of open files: for the document of each open file of a repository, its content in HEAD
 * ([VcsHeadEntity]) and in the index ([GitStagedDocumentContentEntity]), read again when HEAD or the index
 * changes.
 */
internal fun watchHeadAndIndexContents(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  val git = GitWatcher.git
  if (git != null) {
    each(DocumentFileEntity).launchOnEach { file ->
      guarded("git contents of ${file.fileAddress}") { watchGitContents(git, file) }
    }
  }
}

/** Document diffs: each open document's diff against HEAD and the index follows its text and theirs. */
internal fun watchDocumentDiffs(): suspend CoroutineScope.() -> Unit = {
  each(VcsHeadEntity).launchOnEach { vcsHead ->
    guarded("document diff") {
      var last: List<Any?>? = null
      Db.versions.collect {
        if (!vcsHead.exists()) return@collect
        if (vcsHead.vcsDocument == null) {
          // Left once by the file's HEAD content; last is cleared so content that comes back is
          // diffed again.
          if (last != null) change { if (vcsHead.exists()) lookupDocumentDiff(vcsHead.document, DiffType.HEAD).forEach(::delete) }
          last = null
          return@collect
        }
        val (document, head, staged) = GitDocumentVsHeadTriple(vcsHead.document)
        // Both the entities and their texts are compared: a replaced document triggers a diff even
        // with equal text.
        val key = listOf(document.text, head, head.text, staged, staged?.text)
        if (key != last) {
          last = key
          updateDocumentDiff(document, head, staged, DiffType.HEAD, DiffPairBinder)
        }
      }
    }
  }
}

/** HEAD diff pairs: each HEAD [DiffPair] gets the editors of the file's working copy and of its HEAD content. */
internal fun watchHeadDiffPairs(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  val git = GitWatcher.git
  if (git != null) {
    // Pairs of another type get a coroutine that does nothing.
    each(DiffPair).launchOnEach { pair ->
      if (pair.type == DiffType.HEAD) guarded("HEAD diff of ${pair.address}") { loadHeadDiffPair(git, pluginScope, pair) }
    }
  }
}

/** Amend diff pairs: each amend [DiffPair] gets the editors of the file's working copy and of its content before HEAD. */
internal fun watchAmendDiffPairs(pluginScope: PluginScope): suspend CoroutineScope.() -> Unit = {
  val git = GitWatcher.git
  if (git != null) {
    each(DiffPair).launchOnEach { pair ->
      if (pair.type == DiffType.AMEND) guarded("amend diff of ${pair.address}") { loadAmendDiffPair(git, pluginScope, pair) }
    }
  }
}

/** Amend document diffs: the diff of each working copy against its content before HEAD follows both texts. */
internal fun watchAmendDocumentDiffs(): suspend CoroutineScope.() -> Unit = {
  each(AmendDocument).launchOnEach { state ->
    guarded("amend document diff") {
      var last: List<Any?>? = null
      Db.versions.collect {
        if (!state.exists()) return@collect
        val (document, amend, staged) = AmendDocumentDiffStateMapper(state)
        // Nothing is diffed until both the working copy and the amend content exist.
        if (document == null || amend == null) return@collect
        val key = listOf(document.text, amend.text, staged, staged?.text)
        if (key != last) {
          last = key
          updateDocumentDiff(document, amend, staged, DiffType.AMEND, AmendDocumentDiffUpdater)
        }
      }
    }
  }
}

// ---- git contents and document diffs ----

/** How often the index of a repository with open files is checked for changes. */
private val CONTENTS_POLL = 300.milliseconds


/** The path of [address] relative to the worktree of [repository], as git names it. */
private fun gitPath(repository: RepositoryEntity, address: FileAddress): String =
  address.path.relativeSegmentsTo(repository.worktree.path).joinToString("/")

/**
 * 0 when the index is missing or unreadable; as part of the key, the index appearing still
 * triggers a reload.
 */
private fun indexMTime(repository: RepositoryEntity): Long =
  runCatching { Files.getLastModifiedTime(repository.indexPath.path.toNioPath()).toMillis() }.getOrDefault(0L)

/** Sets the text of [document], or of a new document when there is none; deletes it when [text] is null. */
private fun ChangeScope.documentWithText(document: DocumentEntity?, text: String?): DocumentEntity? = when {
  text == null -> {
    document?.let(::delete)
    null
  }
  document == null -> new(DocumentEntity) { it[DocumentEntity.textAttr] = Text.fromString(text) }
  else -> {
    // Equal text is not written again, which would make a new version and wake every watcher.
    if (document.text.toString() != text) document[DocumentEntity.textAttr] = Text.fromString(text)
    document
  }
}

private suspend fun watchGitContents(git: GitBinary, file: DocumentFileEntity) {
  val address = file.fileAddress
  // Waits until the file is gone or a repository containing it is known.
  waitFor { !file.exists() || repositoryOf(address) != null }
  val repository = repositoryOf(address) ?: return
  val path = gitPath(repository, address)
  var loaded: List<Any?>? = null
  try {
    withEntities(repository) {
      while (true) {
        val mtime = indexMTime(repository)
        // Contents are read again only when the HEAD commit, the index time or whether the file
        // has a status changes; polled every CONTENTS_POLL.
        val key = listOf(headOfRepository(repository), mtime, FileStatusEntity.of(address) != null)
        if (key != loaded) {
          // "HEAD:path" is the file in the HEAD commit, ":path" its entry in the index.
          val head = git.blob(repository.worktree, "HEAD:$path")
          val staged = git.blob(repository.worktree, ":$path")
          change {
            // The reads take time; the file or repository may be gone by now.
            if (!file.exists() || !repository.exists()) return@change
            val vcsHead = getVcsHead(file.document) ?: new(VcsHeadEntity) { it[VcsHeadEntity.documentAttr] = file.document }
            // A file new to git is compared with nothing; one git does not know of (ignored) with nothing at all.
            val headText = head?.second ?: if (staged != null || FileStatusEntity.of(address) != null) "" else null
            // the diffs against a HEAD document that goes go with it
            if (headText == null) lookupDocumentDiff(file.document, DiffType.HEAD).forEach(::delete)
            // The attribute is set only when the document was created, replaced or removed.
            documentWithText(vcsHead.vcsDocument, headText).let { if (it != vcsHead.vcsDocument) vcsHead[VcsHeadEntity.vcsDocumentAttr] = it }
            val content = GitStagedDocumentContentEntity.of(address) ?: new(GitStagedDocumentContentEntity) {
              it[GitStagedDocumentContentEntity.RepositoryAttr] = repository
              it[GitStagedDocumentContentEntity.AddressAttr] = address
              it[GitStagedDocumentContentEntity.GitDocumentIndexMTimeAttr] = mtime
              it[GitStagedDocumentContentEntity.speculativeDocumentIndexMTimeAttr] = 0L
            }
            documentWithText(content.gitDocument, staged?.second).let { if (it != content.gitDocument) content[GitStagedDocumentContentEntity.GitDocumentAttr] = it }
            // The first of a blob pair is its id, kept so the index entry can be compared without
            // reading the text.
            if (content.gitBlob != staged?.first) content[GitStagedDocumentContentEntity.GitBlobAttr] = staged?.first
            if (content.gitDocumentIndexMTime != mtime) content[GitStagedDocumentContentEntity.GitDocumentIndexMTimeAttr] = mtime
          }
          loaded = key
        }
        delay(CONTENTS_POLL)
      }
    }
  }
  finally {
    // Runs even when cancelled so the staged document does not outlive the file; the HEAD entity
    // is left in place.
    withContext(NonCancellable) {
      change { GitStagedDocumentContentEntity.of(address)?.let { staged -> staged.gitDocument?.let(::delete); delete(staged) } }
    }
  }
}

private fun headOfRepository(repository: RepositoryEntity): Oid? =
  if (repository.exists()) repository.head.commit()?.id else null

/**
 * Computes the diffs of [document] against [headDocument] and [stagedDocument] and stores them with
 * DiffUpdateAction; when a text changed meanwhile nothing is stored (the caller computes again).
 */
private suspend fun updateDocumentDiff(
  document: DocumentEntity,
  headDocument: DocumentEntity,
  stagedDocument: DocumentEntity?,
  diffType: DiffType,
  postproc: (ChangeScope, GitDocumentDiff) -> Unit,
) {
  // Texts are taken before the diff is computed outside any change; the change below checks they
  // are still the same.
  val text = document.text
  val headText = headDocument.text
  val stagedText = stagedDocument?.text
  val headDiff = ijDiff(headText, text)
  // Aligned so that fragment ids of the staged diff are the head diff's, which the head–staged
  // mapping relies on.
  val stagedDiff = stagedText?.let { stagedDiffAlignedWith(headDiff, it, text) }
  val headStagedDiff = stagedDiff?.let { diff ->
    headDiff.fragmentIds().associate { HeadStagedFragmentsTypeMapper(headDiff.leftFragment(it, headText) to diff.leftFragment(it, stagedText)) }
  }
  val rightFragments = headDiff.rightSide(text)
  val pairs = headDiff.fragmentIds().map { headDiff.leftFragment(it, headText) to headDiff.rightFragment(it, text) }
  val markup = DiffEditorMarkupState(
    Intervals.droppingCollapsed<Long, MarkupData>().fromIntervals(pairs.filter(RightDiffHasLines).flatMap(RightDiffMarkupProvider)),
    deletedAndEmptyInterlines(rightFragments),
    stageButtonGutterWidgets(rightFragments),
  )
  val conflicts = conflictsIn(text)
  change {
    // A diff is stored only for exactly the texts it was computed from; a newer text means the
    // watcher will diff again.
    val current = document.exists() && headDocument.exists() && (stagedDocument == null || stagedDocument.exists()) &&
                  document.text == text && headDocument.text == headText && stagedDocument?.text == stagedText
    if (current) {
      DiffUpdateAction(document, conflicts, stagedDocument, headStagedDiff, diffType, headDiff, markup, Operation(emptyList()),
                       stagedDiff, postproc, DisabledRanges(conflicts.map { it.range }), headDocument)(this)
    }
  }
}

/** The regions between conflict markers ("<<<<<<<" to ">>>>>>>" lines) of [text]. */
private fun conflictsIn(text: Text): List<MergeConflict> {
  val lines = text.textLines()
  var start: Long? = null
  return buildList {
    for (i in 0 until text.lineCount) {
      val line = lines.line(i)
      val content = text.substring(line.fromChar, line.toChar)
      // A new start marker replaces an unclosed one; an end marker with no start, or a start with
      // no end, gives no conflict.
      if (content.startsWith("<<<<<<<")) start = line.fromChar
      else if (content.startsWith(">>>>>>>")) start?.let { add(MergeConflict(it, line.toCharIncludingSeparator)); start = null }
    }
  }
}

/**
 * The diff of [staged] (left) against [text] (right) cut at the lines of [text] where [headDiff]'s fragments
 * begin, so that its fragment ids are the head diff's: fragment i compares the lines of [text] that head
 * fragment i covers with the staged lines they come from. Staged lines that have no place of their own
 * (deleted or changed ones at a cut) go to the changed fragment beside the cut.
 */
private fun stagedDiffAlignedWith(headDiff: SideBySideDiff, staged: Text, text: Text): SideBySideDiff {
  // Split on '\n', n lines give n + 1 line boundaries, 0 to n.
  val stagedLines = staged.toString().split('\n')
  val lines = text.toString().split('\n')
  // For each line boundary of text, the first (lo) and last (hi) staged line boundary that stands for it.
  val lo = IntArray(lines.size + 1) { Int.MAX_VALUE }
  val hi = IntArray(lines.size + 1) { Int.MIN_VALUE }
  fun map(boundary: Int, stagedBoundary: Int) {
    lo[boundary] = minOf(lo[boundary], stagedBoundary)
    hi[boundary] = maxOf(hi[boundary], stagedBoundary)
  }
  for (chunk in ijDiff(staged, text).chunks) {
    for (j in 0..chunk.rightCount) {
      when {
        // An unchanged chunk maps each boundary one to one.
        chunk.type == DiffFragmentType.UNCHANGED -> map(chunk.rightStart + j, chunk.leftStart + j)
        j == 0 -> map(chunk.rightStart, chunk.leftStart)
        j == chunk.rightCount -> map(chunk.rightStart + j, chunk.leftStart + chunk.leftCount)
        else -> {
          // Inner boundaries of a changed chunk stand for both ends of its staged lines: lo takes
          // the start, hi the end.
          map(chunk.rightStart + j, chunk.leftStart)
          map(chunk.rightStart + j, chunk.leftStart + chunk.leftCount)
        }
      }
    }
    // A pure deletion: its single boundary stands for the staged lines before and after the
    // deleted ones.
    if (chunk.rightCount == 0) map(chunk.rightStart, chunk.leftStart + chunk.leftCount)
  }
  // A line past the end maps to the end of the text, so the last fragment's substring reaches the
  // end.
  fun offset(t: Text, line: Int): Long = if (line >= t.lineCount) t.charCount else t.textLines().line(line.toLong()).fromChar
  var stagedStart = 0
  val chunks = headDiff.chunks.mapIndexed { i, head ->
    val rightEnd = head.rightStart + head.rightCount
    val stagedEnd = when {
      // The last fragment takes all remaining staged lines, so none is lost.
      i == headDiff.chunks.size - 1 -> stagedLines.size
      // Example: staged "a\nx\nb", text "a\nb" give lo[1] = 1 and hi[1] = 2: an unchanged fragment
      // over "a" ends before x, a changed one takes ["a", "x"].
      head.type == DiffFragmentType.UNCHANGED -> lo[rightEnd]
      else -> hi[rightEnd]
    }.coerceIn(stagedStart, stagedLines.size)
    val left = stagedLines.subList(stagedStart, stagedEnd)
    val right = lines.subList(head.rightStart, rightEnd)
    val type = when {
      left == right -> DiffFragmentType.UNCHANGED
      (left.isEmpty() || right.isEmpty()) && (left + right).all { it.isBlank() } -> DiffFragmentType.EMPTY
      left.isEmpty() -> DiffFragmentType.ADDED
      right.isEmpty() -> DiffFragmentType.DELETED
      else -> DiffFragmentType.MODIFIED
    }
    SideBySideChunk(type, stagedStart, left.size, head.rightStart, head.rightCount,
                    if (type == DiffFragmentType.UNCHANGED) "" else staged.substring(offset(staged, stagedStart), offset(staged, stagedEnd)))
      .also { stagedStart = stagedEnd }
  }
  return SideBySideDiff(chunks)
}

/** Loads the editors of a HEAD [pair]: the file's document, and the HEAD document the file's diff uses. */
private suspend fun loadHeadDiffPair(git: GitBinary, pluginScope: PluginScope, pair: DiffPair) {
  val address = pair.address
  val document = loadWorkingCopyEditor(address)?.document
  val repository = repositoryOf(address)
  // A removed file has no document: its HEAD side is read here.
  val headContent = if (document == null && repository != null) git.blob(repository.worktree, "HEAD:${gitPath(repository, address)}")?.second else null
  if (document != null) {
    // Waits at most HEAD_WAIT; after that the pair is built without a HEAD editor.
    withTimeoutOrNull(HEAD_WAIT) { waitFor { !pair.exists() || getVcsHead(document)?.vcsDocument != null } }
  }
  change {
    // The pair may have been deleted during the reads and waits.
    if (!pair.exists()) return@change
    val workingCopy = document?.takeIf { it.exists() }?.let { createDiffEditorEntity(pluginScope, pair, "working-copy-editor", address, it) }
    val headDocument = document?.takeIf { it.exists() }?.let { getVcsHead(it)?.vcsDocument }
    val head = when {
      headDocument != null -> createDiffEditorEntity(pluginScope, pair, "head-editor", address, headDocument, readOnly = true)
      headContent != null -> createDiffEditorEntity(pluginScope, pair, "head-editor", address, Text.fromString(headContent), readOnly = true)
      else -> null
    }
    HeadDiffPairUpdater(workingCopy, head, pair, renderable(workingCopy?.document?.text, head?.document?.text))(this)
  }
}

/** How long a HEAD pair waits for the HEAD content of its file before it shows the file alone. */
private val HEAD_WAIT = 10.seconds

/** Loads the editors of an amend [pair]: the file's document, and its content in the parent of HEAD. */
private suspend fun loadAmendDiffPair(git: GitBinary, pluginScope: PluginScope, pair: DiffPair) {
  val address = pair.address
  val document = loadWorkingCopyEditor(address)?.document
  val repository = repositoryOf(address)
  // A file that HEAD adds (or a first commit) had no content before HEAD.
  val amendContent = repository?.let { git.blob(it.worktree, "HEAD^:${gitPath(it, address)}")?.second ?: "" }
  change {
    if (!pair.exists()) return@change
    val workingCopy = document?.takeIf { it.exists() }?.let { createDiffEditorEntity(pluginScope, pair, "working-copy-editor", address, it) }
    val amendText = amendContent?.let(Text::fromString)
    AmendDiffPairUpdater(workingCopy, pair, renderable(workingCopy?.document?.text, amendText), amendText, pluginScope, LineEnding.LF)(this)
  }
}

/** A diff of binary content is not shown. */
private fun renderable(vararg texts: Text?): Boolean = texts.none { it != null && '\u0000' in it.toString() }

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
  // Shown as in progress until discovery ends or fails.
  setDiscoveryStatus(rootPath, RepositoryDiscoveryStatus.InProgress)
  val created = ArrayList<RepositoryEntity>()
  try {
    val git = GitWatcher.git
    if (git == null) {
      setDiscoveryStatus(rootPath, RepositoryDiscoveryStatus.Failed(RepositoryDiscoveryStatus.Failed.Error("Git is not found")))
      // A failed status stays until the root closes; the finally block then removes it.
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
    // Only repositories created here are deleted with the root; ones that already had an entity
    // are left alone.
    change { created.addAll(createDiscovered(found)) }
    setDiscoveryStatus(rootPath, null)
    // Keeps the repositories while the root stays open; cancellation runs the cleanup below.
    awaitCancellation()
  }
  finally {
    withContext(NonCancellable) {
      change {
        // Some may already have been deleted elsewhere.
        created.filter { it.exists() }.forEach { deleteRepository(it) }
      }
      setDiscoveryStatus(rootPath, null)
    }
  }
}

/** Sets (or with null, removes) the discovery status of the workspace root [root]. */
private suspend fun setDiscoveryStatus(root: Path, status: RepositoryDiscoveryStatus?) {
  change {
    // Without the state entity there is nowhere to put the status.
    val state = RepositoryDiscoveryState.singleOrNull() ?: return@change
    val statuses = state.repositoryStatus
    // Not `statuses - root`: a Path is an Iterable of its names, so minus would take those out instead.
    val updated = if (status == null) statuses.filterKeys { it != root } else statuses + (root to status)
    // Written only on change to avoid a new database version.
    if (updated != statuses) state[RepositoryDiscoveryState.repositoryStatusAttr] = updated
  }
}

/** The entities of the repositories in [found] that have none yet. */
private fun ChangeScope.createDiscovered(found: List<DiscoveredRepository>): List<RepositoryEntity> =
  found.filter { entity(RepositoryEntity.worktreeAttr, it.worktree) == null }
    .map { createRepository(it.worktree, it.gitDir, it.indexPath, it.headRefname, it.headOid) }

/** `git init` in the workspace root [root]; the new repository becomes an entity like a discovered one. */
internal suspend fun initRepository(git: GitBinary, root: FileAddress): GitOutput {
  // The output is returned whatever the exit code; entities are created only on success.
  val output = git.exec("init", emptyList(), root)
  if (output.exitCode == 0) {
    val found = findRepositories(git, root)
    // These entities belong to no root's list, so closing a root does not delete them.
    change { createDiscovered(found) }
  }
  return output
}

/** The repository containing [root], or else those in its folders down to [DISCOVERY_DEPTH]. */
private suspend fun findRepositories(git: GitBinary, root: FileAddress): List<DiscoveredRepository> {
  // A root inside a repository yields only that repository; its folders are not scanned.
  readRepository(git, root)?.let { return listOf(it) }
  val candidates = ArrayList<Path>()
  fun scan(dir: Path, depth: Int) {
    // The root's children are at depth 1 and theirs at 2, so a repository two folders down is
    // found and one three down is not.
    if (depth > DISCOVERY_DEPTH) return
    val children = try {
      // Hidden folders are skipped; use closes the directory stream.
      Files.list(dir).use { stream -> stream.iterator().asSequence().filter { it.isDirectory() && !it.name.startsWith(".") }.toList() }
    }
    catch (_: java.io.IOException) {
      // An unreadable folder is skipped rather than failing the whole discovery.
      return
    }
    // Sorted so the order of repositories does not depend on the file system.
    for (child in children.sorted()) {
      // Folders below a found repository are not scanned for nested ones.
      if (Files.exists(child.resolve(".git"))) candidates.add(child) else scan(child, depth + 1)
    }
  }
  scan(root.path.toNioPath(), 1)
  // Two candidates can resolve to the same top level; only the first is kept.
  return candidates.mapNotNull { readRepository(git, FileAddress(root.hostId, ProtocolPath.of(it))) }.distinctBy { it.worktree }
}

/** The repository [dir] belongs to, or null when it belongs to none. */
private suspend fun readRepository(git: GitBinary, dir: FileAddress): DiscoveredRepository? {
  // rev-parse prints one line per option, in this order: top level, git directory, index path.
  val paths = git.exec("rev-parse", listOf("--show-toplevel", "--absolute-git-dir", "--git-path", "index"), dir)
  if (paths.exitCode != 0) return null
  val lines = paths.outputLines()
  // Fewer lines than asked for is not taken as a repository.
  if (lines.size < 3) return null
  val dirPath = dir.path.toNioPath()
  val worktree = FileAddress(dir.hostId, ProtocolPath.of(lines[0]))
  // The index path can be relative to the directory git ran in, so it is resolved against dir.
  val indexPath = FileAddress(dir.hostId, ProtocolPath.of(dirPath.resolve(lines[2])))
  // With -q a detached HEAD exits non-zero without a message and gives no refname.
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

  // A rebase is checked first, since its stops can leave the other head files too.
  val rebaseDir = listOf("rebase-merge", "rebase-apply").firstOrNull { Files.isDirectory(gitDir.resolve(it)) }
  return when {
    rebaseDir != null -> {
      // Without a readable onto commit no operation is reported.
      val onto = commit(read("$rebaseDir/onto")) ?: return null
      val current = commit(read("REBASE_HEAD") ?: read("$rebaseDir/stopped-sha")) ?: return null
      // A value not starting with refs/ gives no branch name.
      val headName = read("$rebaseDir/head-name")?.takeIf { it.startsWith("refs/") }?.removePrefix("refs/heads/")
      InProgressOperation.Rebase(onto, current, headName)
    }
    // The head file must exist; git then resolves the same name to the commit.
    read("MERGE_HEAD") != null -> commit("MERGE_HEAD")?.let { InProgressOperation.Merge(it) }
    read("CHERRY_PICK_HEAD") != null -> commit("CHERRY_PICK_HEAD")?.let { InProgressOperation.CherryPick(it) }
    read("REVERT_HEAD") != null -> commit("REVERT_HEAD")?.let { InProgressOperation.Revert(it) }
    else -> null
  }
}

// ---- repository details ----

private suspend fun updateRepositoryDetails(git: GitBinary, repository: RepositoryEntity) {
  val worktree = repository.worktree
  // On failure remotes stay null and the stored ones are kept.
  val remotes = git.exec("remote", emptyList(), worktree).takeIf { it.exitCode == 0 }?.outputLines()?.map { GitRemote(it.trim()) }
  val config = git.config(worktree)
  val name = config["user.name"]
  val email = config["user.email"]
  // A git user is known only when both name and email are set.
  val user = if (name != null && email != null) VcsAuthor(name, email) else null
  // Name and email are split on a NUL byte; lines that do not split into exactly two parts are
  // dropped.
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
      // Updated only when the user changed or a newly seen author is not yet known.
      if (user != repository.gitUser || !known.containsAll(authors)) authorsUpdate(repository, authors, user, this)
    }
    else {
      // Authors are only added here, never removed.
      if (!known.containsAll(authors)) repository[RepositoryEntity.authorsAttr] = (known + authors).toPersistentSet()
      if (repository.gitUser != null) repository[RepositoryEntity.gitUserAttr] = null
    }
  }
}

/** How many of the latest commits the authors are taken from. */
private const val AUTHORS_COMMITS = 10000
