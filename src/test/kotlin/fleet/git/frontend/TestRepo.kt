package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.TabEntity
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.UiNode
import noria.View
import java.nio.file.Files
import java.nio.file.Path

/** A repository made with git in [dir], and the plugin loaded on it as example/ loads it. */
class TestRepo(dir: Path) {
  /**
   * toRealPath resolves symbolic links and throws when the folder does not exist, so dir is always
   * an existing real path.
   */
  val dir: Path = dir.toRealPath()
  private var host: CoroutineScope? = null
  lateinit var plugin: PluginScope

  /** A repository made with one commit of [files]. */
  constructor(dir: Path, files: Map<String, String>) : this(dir) {
    init(*files.toList().toTypedArray())
  }

  fun git(vararg args: String): String = runGit(dir, *args)

  fun write(name: String, text: String): Path = dir.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

  /** `git init` with a user and one commit of [files]. */
  fun init(vararg files: Pair<String, String>): TestRepo {
    // The branch is named main whatever git's own default branch name is.
    git("init", "-q", "-b", "main")
    // A commit fails without an identity, so one is set locally rather than relying on the user's
    // global config.
    git("config", "user.name", "T")
    git("config", "user.email", "t@example.org")
    files.forEach { (name, text) -> write(name, text) }
    // With no files there is nothing to commit, so the commit fails and runGit throws.
    git("add", ".")
    git("commit", "-q", "-m", "init")
    return this
  }

  fun address(name: String): FileAddress = FileAddress.local(dir.resolve(name))

  /** A new host with this folder as workspace (or none: the welcome screen), and the plugin loaded into it. */
  fun load(workspace: Boolean = true): TestRepo {
    // Clears global state, so only this load's entities and contributions are seen.
    Db.reset()
    Contributions.clear()
    // With a SupervisorJob, one failing child does not cancel the host's other coroutines.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    host = scope
    if (workspace) Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir) } }
    plugin = loadPlugin(GitPlugin(), scope)
    return this
  }

  fun close() {
    host?.cancel()
  }

  /** Loads the plugin on the repository, runs [body] (a minute at most) and cancels the host's scope. */
  fun withPlugin(body: suspend CoroutineScope.(PluginScope) -> Any?) = runBlocking {
    load()
    try {
      // host was set by load() just above, so the !! cannot fail here.
      withTimeout(60_000) { host!!.body(plugin) }
    }
    finally {
      close()
    }
  }

  /** The views of the open tabs with [title] and of the dialogs, rendered afresh. */
  fun views(title: String? = null): List<UiNode> =
    (TabEntity.all().filter { title == null || it.view.title == title }.map { it.view.view } + DialogEntity.all().map { it.view })
      .map { it.render() }

  /** Waits until [find] finds something in the rendered [title] views (and dialogs). */
  suspend fun <T : Any> awaitNode(title: String? = null, find: (UiNode) -> T?): T =
    awaitValue { views(title).firstNotNullOfOrNull(find) }

  /**
   * Polls every 100 ms and throws a TimeoutCancellationException after 30 s; an exception from get
   * is not caught here.
   */
  suspend fun <T : Any> awaitValue(get: () -> T?): T = withTimeout(30_000) {
    var value = get()
    while (value == null) {
      delay(100)
      value = get()
    }
    value
  }
}

/** The first node below this one of [kind] whose text starts with [text]. */
fun UiNode.node(kind: String, text: String? = null): UiNode? {
  var found: UiNode? = null
  // walk visits every node, but only the first match is kept.
  walk({ n, _ -> if (found == null && n.kind == kind && (text == null || n.text?.startsWith(text) == true)) found = n })
  return found
}

/** The numbers of the lines whose gutter [root] shows a change marker. */
fun markedLines(root: UiNode): List<Int> = buildList {
  // A marked gutter line without numeric text throws here.
  root.walk({ node, _ -> if (node.kind == "gutterLine" && node.children.any { it.kind == "canvas" }) add(node.text!!.toInt()) })
}

/** Waits until [value] gives non-null. */
suspend fun <T> awaitValue(value: () -> T?): T {
  while (true) {
    // An exception from value counts as null. There is no timeout, so this loops until the caller
    // is cancelled.
    runCatching(value).getOrNull()?.let { return it }
    delay(100)
  }
}

/** Runs git in [at] and returns its output; fails when git fails. Its `git status` leaves the index to the plugin's git. */
fun runGit(at: Path, vararg args: String): String {
  // stderr is merged into the output, so a failure message carries git's own error.
  val process = ProcessBuilder(listOf("git") + args).directory(at.toFile()).redirectErrorStream(true)
    .apply { environment()["GIT_OPTIONAL_LOCKS"] = "0" }.start()
  // All output is read before waitFor, so a full pipe cannot block git while this waits.
  val out = process.inputStream.readAllBytes().decodeToString()
  check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $out" }
  return out
}
