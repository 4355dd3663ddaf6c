package fleet.git.common

import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.exec.Process
import fleet.git.frontend.RepositoryEntity
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsAuthor
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import fleet.git.protocol.VcsGraphQuery
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import java.io.File

/**
 * The git executable at [gitPath] on this machine. Every run goes through [exec]; the other members
 * are the few queries the plugin makes directly.
 */
class GitBinary(val gitPath: ProtocolPath) {
  /**
   * Runs `git [cmd] [args]` in [worktree] and waits for its end. Cancelling the caller, or [token]
   * (by default the one in the coroutine context), aborts the process; the output then has
   * [ExitStatus.Aborted]. [input] is written to git's standard input.
   */
  suspend fun exec(cmd: String, args: List<String>, worktree: FileAddress, token: GitCancellationToken? = null, input: String? = null): GitOutput {
    // A token passed in wins over the one in the context.
    val cancellationToken = token ?: currentCoroutineContext()[GitCancellationToken]
    val process = Process.start(
      command = listOf(gitPath.joinToString(), cmd) + args,
      workingDirectory = worktree.path,
      // Git never waits for a password on a terminal nobody sees, and reading commands (status) do not
      // rewrite the index behind the user's back; messages are in English for the notifications. Nor does
      // it open an editor nobody sees (`merge --continue` takes the message git prepared).
      environment = mapOf("GIT_TERMINAL_PROMPT" to "0", "GIT_OPTIONAL_LOCKS" to "0", "LC_ALL" to "C", "GIT_EDITOR" to ":"),
      input = input,
    )
    // The command line without the binary, used for messages.
    val command = (listOf(cmd) + args).joinToString(" ")
    // Registering after the start means a token cancelled in between still aborts this process.
    // Its output is then not read.
    if (cancellationToken != null && !cancellationToken.register(process)) {
      return GitOutput(ExitStatus.Aborted, "", "", command)
    }
    try {
      // Both streams are read while the process runs, so git does not stall on a full pipe.
      return coroutineScope {
        val stdout = async { process.stdout.toList() }
        val stderr = async { process.stderr.toList() }
        val status = process.wait()
        // Each line of the output ends with the newline git wrote after it (file contents keep their last one).
        GitOutput(status, stdout.await().joinToString("") { "$it\n" }, stderr.await().joinToString("\n"), command)
      }
    }
    finally {
      // Runs on cancellation too, so the token never keeps a finished process.
      cancellationToken?.unregister(process)
    }
  }

  /** The version number git reports ("2.43.0"). */
  suspend fun version(): Result<String> = runCatching {
    // The home folder serves as the working directory because "version" needs no repository.
    val home = FileAddress(FileAddress.LOCAL_HOST_ID, ProtocolPath.of(System.getProperty("user.home")))
    // For example, "git version 2.43.0\n" gives "2.43.0". Anything after a further space is
    // dropped.
    exec("version", emptyList(), home).throwIfNonZero().stdout.trim().removePrefix("git version ").substringBefore(' ')
  }

  /** The effective configuration of [worktree]: lower-case keys ("core.fsmonitor") to their last value. */
  suspend fun config(worktree: FileAddress): Map<String, String?> {
    // With -z, entries are separated by NUL and a key is separated from its value by the first
    // newline, so values that hold newlines stay whole.
    val output = exec("config", listOf("--list", "-z"), worktree)
    if (output.exitCode != 0) return emptyMap()
    return output.stdout.split('\u0000').filter { it.isNotEmpty() }.associate { entry ->
      // A key given without a value ("[core] bare") has no newline and no value.
      val key = entry.substringBefore('\n').lowercase()
      // associate keeps the last pair for a repeated key, which matches git's last value.
      key to (if ('\n' in entry) entry.substringAfter('\n') else null)
    }
  }

  /** The commit [text] names in [worktree] (a hash, a ref...), or null when it names none. */
  suspend fun revisionOrNull(worktree: FileAddress, text: String): VcsCommit? {
    // A text starting with "-" would be read as an option, so it names no commit.
    if (text.startsWith("-")) return null
    // The trailing "--" makes git take the text as a revision, never as a path.
    val output = exec("log", listOf("-1", "--no-walk", COMMIT_FORMAT, text, "--"), worktree)
    if (output.exitCode != 0) return null
    return parseCommits(output.stdout).firstOrNull()
  }

  /** Whether the commit [oid] is reachable from [ref] in [worktree]. */
  suspend fun isAncestor(worktree: FileAddress, oid: String, ref: String): Boolean =
    exec("merge-base", listOf("--is-ancestor", oid, ref), worktree).exitCode == 0

  /**
   * Up to [count] commits of [query] in [repo], from its [VcsGraphQuery.fromOffset] on, each with its
   * offset in the whole log. The query's text, when given, keeps the commits whose message contains it.
   */
  suspend fun log(repo: RepositoryEntity, query: VcsGraphQuery, count: Int): Flow<Pair<VcsCommit, Long>> {
    val args = buildList {
      add("--skip=${query.fromOffset}")
      add("--max-count=$count")
      add(COMMIT_FORMAT)
      if (query.text.isNotEmpty()) {
        add("--regexp-ignore-case")
        // The text is matched literally, not as a regular expression.
        add("--fixed-strings")
        add("--grep=${query.text}")
      }
      add(query.ref.toGit())
      addAll(query.trailingArgs)
      add("--")
    }
    val commits = parseCommits(exec("log", args, repo.worktree).throwIfNonZero().stdout)
    // For example, with fromOffset 100 the third commit gets offset 102.
    return commits.mapIndexed { i, commit -> commit to query.fromOffset + i }.asFlow()
  }

  /**
   * The blob id and content of [revision] ("HEAD:path", ":path" for the index) in [worktree], or null when
   * it names no blob. `cat-file --batch` ends the content with one more newline, which is dropped (LF line
   * ends only).
   */
  suspend fun blob(worktree: FileAddress, revision: String): Pair<String, String>? {
    // One line of input asks for exactly one object.
    val output = exec("cat-file", listOf("--batch"), worktree, input = revision + "\n")
    if (output.exitCode != 0) return null
    val header = output.stdout.substringBefore('\n').split(' ')
    // The header is "<oid> <type> <size>". A name that is not found gives a shorter header, so it
    // returns null.
    if (header.size != 3 || header[1] != "blob") return null
    return header[0] to output.stdout.substringAfter('\n', "").removeSuffix("\n")
  }

  override fun toString(): String = "GitBinary(${gitPath.joinToString()})"

  companion object {
    /** Fields separated by NUL, records ended by RS: hash, short hash, parents, author, dates, subject, body. */
    private const val COMMIT_FORMAT = "--format=%H%x00%h%x00%P%x00%an%x00%ae%x00%at%x00%ct%x00%s%x00%b%x1e"

    /**
     * Splitting on RS leaves a last piece of only a newline. It has fewer than 9 fields and is
     * dropped. trimStart removes the newline git puts between records.
     */
    private fun parseCommits(stdout: String): List<VcsCommit> =
      stdout.split('\u001e').mapNotNull { record ->
        val fields = record.trimStart('\n').split('\u0000')
        if (fields.size < 9) return@mapNotNull null
        VcsCommit(
          oid = Oid(fields[0]),
          short = fields[1],
          parents = fields[2].split(' ').filter { it.isNotEmpty() }.map(::Oid),
          meta = VcsCommitMeta(
            oneLiner = fields[7],
            body = fields[8].trim(),
            author = VcsAuthor(fields[3], fields[4]),
            authorTimestamp = fields[5].toLongOrNull() ?: 0L,
            commitTimestamp = fields[6].toLongOrNull() ?: 0L,
          ),
        )
      }

    /** The `git` found on the PATH of this machine, or null when there is none. */
    fun find(): GitBinary? {
      // On Windows the names git.exe and git.cmd are tried, in that order, in each folder.
      val names = if (System.getProperty("os.name").startsWith("Windows")) listOf("git.exe", "git.cmd") else listOf("git")
      // An unset PATH gives null. The first match in PATH order wins.
      return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar)
        .filter { it.isNotEmpty() }
        .flatMap { dir -> names.map { File(dir, it) } }
        .firstOrNull { it.isFile && it.canExecute() }
        ?.let { GitBinary(ProtocolPath.of(it.toPath())) }
    }
  }
}
