package fleet.git.frontend

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Interline
import andel.text.Text
import andel.text.textLines
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.common.document.DocumentEntity
import fleet.diff.common.DiffFragment
import fleet.diff.frontend.DiffEditorEntity
import fleet.diff.frontend.DiffFragmentInterline
import fleet.compose.foundation.focusDataKey
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.ui.editor.GutterExtender
import fleet.git.common.GitBinary
import fleet.git.protocol.Oid
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import noria.NoriaContext
import noria.model.Action
import noria.model.buildAction
import noria.ui.components.editor.EditorData
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The blame column of the gutter of an editor (the git gutter's blame part). */
fun NoriaContext.gitBlameGutterExtender(editorData: State<EditorData>): GutterExtender? =
  with(GitBlameGutterExtenderProviderImpl) { gutterExtender(editorData) }

/** The tooltip of a blame chunk: author, date and summary of its commit. */
fun ColumnScope.blameTooltipContent(commit: BlameChunk) {
  BlameInfoTooltip(commit)(this)
}

/**
 * One measurer serves every blame label; its last argument is a cache size of 0, so each label is
 * laid out anew rather than taken from a layout cache.
 */
private val blameLabelMeasurer = TextMeasurer(object : FontFamily.Resolver {}, Density(), LayoutDirection.Ltr, 0)

/** The laid-out author label of [chunk] (the gutter's name column). */
fun layoutBlameName(chunk: BlameChunk, style: TextStyle): TextLayoutResult = blameLabelMeasurer.measure(chunk.authorShort, style)

/** The laid-out date label of [chunk] (the gutter's date column). */
fun layoutBlameDate(chunk: BlameChunk, style: TextStyle): TextLayoutResult = blameLabelMeasurer.measure(chunk.commitDate, style)

/** The commit [oid] of [repository], if it is known to the front end. */
fun findCommit(repository: RepositoryEntity, oid: Oid): GitCommitEntity? =
  entities(GitCommitEntity.idAttr, oid).firstOrNull { it.repository == repository }

/** Loads the commit of a blame chunk with git and records it; null when git does not know it. */
suspend fun GitBinary.loadBlameCommit(blame: GitBlameEntity, commit: BlameChunk): GitCommitEntity? {
  val repository = blame.repository
  // Returns null when git does not know the commit, and then nothing is recorded.
  val vcsCommit = revisionOrNull(repository.worktree, commit.commit.oid) ?: return null
  return change { upsertCommit(repository, vcsCommit) }
}

/** "Close Git Blame": the blame entity goes, and with it the blame column. */
fun PluginScope.finishBlameSession(blame: GitBlameEntity) {
  changeAsync { ClearBlameEntity(blame)(this) }
}

/** Keeps the diff fragments that start on or before the end of [visibleLine]. */
internal class DeletedInterlineHeight(private val visibleLine: GutterExtender.VisibleLine) : (DiffFragment) -> Boolean {
  /**
   * The bound is inclusive, so a fragment that starts exactly at the end offset of the line is
   * still kept.
   */
  override fun invoke(fragment: DiffFragment): Boolean = fragment.startOffset <= visibleLine.layout.to
}

/** The diff interline of an interline interval; null for interlines of other kinds. */
internal object DeletedInterlineMapper : (Interval<Long, Interline>) -> DiffFragmentInterline? {
  override fun invoke(interval: Interval<Long, Interline>): DiffFragmentInterline? = interval.data as? DiffFragmentInterline
}

/** Whether the interline shows lines that were deleted here (it takes room). */
internal fun DiffFragmentInterline.isDeletion(): Boolean = height.value > 0

/**
 * Computes the blame of every blame session ([GitBlameEntity], started by [startBlameSession]): of the
 * file at the revision of its editor when that is a blameable editor (an editor showing a file at a
 * revision), else of the working copy as the document holds it; it follows the document's text and the
 * head of the repository until the session is closed.
 */
suspend fun blameMarkupWorker(@Suppress("UNUSED_PARAMETER") pluginScope: PluginScope) {
  // Each session entity gets its own coroutine.
  each(GitBlameEntity).launchOnEach { session ->
    val repository = session.repository
    val document = session.document
    // The revision is looked up once, when the session's coroutine starts. A blameable editor
    // opened later does not change it, and null means the working copy.
    val revision = GitBlameableEditor.all().firstOrNull { it.editor.document == document }?.commit?.oid
    // Starts as null, so the first database version always runs a blame.
    var last: List<Any?>? = null
    Db.versions.collect {
      // Returning here skips only this version; collecting goes on for later versions.
      if (!session.exists()) return@collect
      val text = document.text
      // Blame runs again only when the document text or the head ref changes, not on every
      // database version.
      val key = listOf(text, repository.head.asRef())
      if (key == last) return@collect
      // The key is recorded before git runs, so a failed blame is not retried until the text or
      // the head changes.
      last = key
      val blame = withGitOrNotification(repository, "blame ${session.fileAddress.path.joinToString()}") { git ->
        git.loadBlame(repository.worktree, session.fileAddress, revision, text)
      } ?: return@collect
      change {
        // The session may have been closed while git was running, so the write is skipped once it
        // is gone.
        if (session.exists()) {
          session[GitBlameEntity.blameAttr] = blame.first
          session[GitBlameEntity.heatMapAttr] = blame.second
        }
      }
    }
  }
}

/**
 * Starts the blame of the file of [editor] (the session already shown, if any); null when the file is
 * in no repository. [blameMarkupWorker] computes it.
 */
fun ChangeScope.startBlameSession(editor: EditorEntity): GitBlameEntity? {
  val document = editor.document
  GitBlameEntity.of(document)?.let { return it }
  val address = getDocumentFileAddress(document) ?: return null
  val repository = blameRepository(editor, address) ?: return null
  return new(GitBlameEntity) {
    it[GitBlameEntity.documentAttr] = document
    it[GitBlameEntity.repositoryAttr] = repository
    it[GitBlameEntity.fileAddressAttr] = address
    it[GitBlameEntity.heatMapAttr] = emptyMap()
  }
}

/** The repository of a blameable editor, else the innermost repository whose worktree holds [address]. */
private fun blameRepository(editor: EditorEntity, address: FileAddress): RepositoryEntity? =
  GitBlameableEditor.byEditor(editor)?.repository
  ?: RepositoryEntity.all().filter { address.path.relativeSegmentsTo(it.worktree.path).isNotEmpty() }.maxByOrNull { it.worktree.path.size }

/**
 * "Git Blame": shows the blame of the file of the editor in its gutter (see [startBlameSession]); in a
 * commit tab, of the revision editor it shows ([CurrentCommitFocusData]).
 */
internal fun blameAction(pluginScope: PluginScope): Action = buildAction("git.blame", "Git Blame") {
  tags(GIT_ACTION_TAG)
  val editor = actionContext[FleetDataKeys.lastEditorEntity]
               ?: (actionContext[focusDataKey(CurrentCommitFocusData::class)] as? CurrentCommitFocusData)?.editor?.editor
  // available for a file in a repository
  if (editor != null && getDocumentFileAddress(editor.document)?.let { blameRepository(editor, it) } != null) {
    callback {
      pluginScope.changeAsync { startBlameSession(editor) }
    }
  }
}

/** The file a document shows: the file of a diff editor (also at a revision), or the open file. */
private fun getDocumentFileAddress(document: DocumentEntity): FileAddress? =
  entities(DiffEditorEntity.documentAttr, document).firstOrNull()?.address
  ?: fleet.common.document.getDocumentFileEntity(document)?.fileAddress

/**
 * `git blame` of [address] at [revision] (the working copy, as [text], when null) over [text]: the chunks of
 * consecutive lines last changed by one commit, and the heat of each commit (0 = most recent).
 */
internal suspend fun GitBinary.loadBlame(
  worktree: FileAddress,
  address: FileAddress,
  revision: String?,
  text: Text,
): Pair<Intervals<Long, BlameChunk>, Map<Oid, Int>>? {
  // The worktree's segments are dropped from the front, e.g. worktree [home, p] and file [home, p,
  // src, A.kt] give "src/A.kt". This relies on [address] lying under [worktree].
  val relative = address.path.drop(worktree.path.size).joinToString("/")
  // the working copy is blamed as [text] has it, unsaved edits included
  val contents = if (revision == null) listOf("--contents", "-") else emptyList()
  // For the working copy this gives ["--line-porcelain", "--contents", "-", "--", "src/A.kt"];
  // with a revision r it gives ["--line-porcelain", r, "--", "src/A.kt"]. The "--" keeps the path
  // from being read as a revision.
  val args = listOfNotNull("--line-porcelain", revision) + contents + listOf("--", relative)
  // [text] is fed to git on stdin only when blaming the working copy, to match "--contents -".
  val output = exec("blame", args, worktree, input = if (revision == null) text.toString() else null)
  // A non-zero exit yields null, and the caller then keeps its old blame.
  if (output.exitCode != 0) return null
  val lines = parseBlamePorcelain(output.stdout)
  // The i-th blamed line is mapped to line i of [text].
  val textLines = text.textLines()
  val intervals = ArrayList<Interval<Long, BlameChunk>>()
  var start = 0
  while (start < lines.size) {
    var end = start
    while (end + 1 < lines.size && lines[end + 1].chunk == lines[start].chunk) end++
    val from = textLines.line(start.toLong()).fromChar
    val to = textLines.line(end.toLong()).toChar
    intervals.add(Interval(intervals.size.toLong(), from, to, data = lines[start].chunk))
    start = end + 1
  }
  // Heat orders commits by author time, newest first. Each commit's time is taken from its first
  // line, e.g. times 300, 100, 200 give heats 0, 2, 1. The sort is stable, so ties keep the order
  // of first appearance.
  val heatMap = lines.map { it.chunk.commit to it.time }.distinctBy { it.first }
    .sortedByDescending { it.second }
    .mapIndexed { heat, (commit, _) -> commit to heat }
    .toMap()
  return Intervals.keepingCollapsed<Long, BlameChunk>().fromIntervals(intervals) to heatMap
}

/**
 * [time] is the author time in epoch seconds, used only for the heat map.
 */
private class BlamedLine(val chunk: BlameChunk, val time: Long)

/**
 * Dates are shown in the system's default time zone.
 */
private val blameDate = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())
private val blameTimestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** The lines of `git blame --line-porcelain` output, each with its commit's fields. */
private fun parseBlamePorcelain(stdout: String): List<BlamedLine> {
  val result = ArrayList<BlamedLine>()
  var fields = HashMap<String, String>()
  var sha: String? = null
  /**
   * In --line-porcelain output, a header line that starts with the sha opens a record and "key
   * value" lines follow. A tab-prefixed content line closes the record, and every line repeats its
   * commit's fields.
   */
  for (line in stdout.split('\n')) {
    when {
      line.startsWith("\t") -> {
        // A content line with no header before it is dropped.
        val commit = sha ?: continue
        // A missing or unparsable author-time becomes 0, the epoch.
        val time = fields["author-time"]?.toLongOrNull() ?: 0L
        val instant = Instant.ofEpochSecond(time)
        val name = fields["author"].orEmpty()
        result.add(BlamedLine(BlameChunk(
          commit = Oid(commit),
          name = name,
          email = fields["author-mail"].orEmpty().removePrefix("<").removeSuffix(">"),
          shortTimestamp = blameTimestamp.format(instant),
          summary = fields["summary"].orEmpty(),
          commitDate = blameDate.format(instant),
          authorShort = name,
        ), time))
        // Both are reset after each content line, so no field carries over into the next record.
        sha = null
        fields = HashMap()
      }
      // The first token is taken as the sha only when it is at least 40 characters long. Otherwise
      // sha stays null and the next line is tried as a header; a trailing empty line is skipped
      // this way.
      sha == null -> sha = line.substringBefore(' ').takeIf { it.length >= 40 }
      else -> fields[line.substringBefore(' ')] = line.substringAfter(' ', "")
    }
  }
  return result
}
