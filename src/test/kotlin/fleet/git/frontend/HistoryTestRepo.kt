package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.layout.TabEntity
import fleet.frontend.notifications.notificationLog
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import noria.UiNode
import noria.View
import java.nio.file.Files
import java.nio.file.Path

/** A git repository in [dir] with the plugin loaded on it as example/ does. */
class HistoryTestRepo(dir: Path) {
  /**
   * The real path, so file addresses built from it equal the ones the plugin resolves.
   */
  val dir: Path = dir.toRealPath()
  /**
   * With a SupervisorJob, one failing child does not cancel the plugin's other coroutines.
   */
  val host = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Runs git in the repository and returns its trimmed output; fails when git does. */
  fun git(vararg args: String): String = runGit(dir, *args).trim()

  fun write(name: String, text: String) {
    Files.createDirectories(dir.resolve(name).parent)
    Files.writeString(dir.resolve(name), text)
  }

  /** Commits [files] (name to text) with [message]. */
  fun commit(message: String, vararg files: Pair<String, String>) {
    files.forEach { (name, text) -> write(name, text) }
    git("add", "-A")
    git("commit", "-q", "--allow-empty", "-m", message)
  }

  /** Resets the host, loads the plugin on the repository and runs [block]; cancels the host after. */
  suspend fun withPlugin(block: suspend HistoryTestRepo.() -> Unit) {
    // The database, contributions and notification log are shared by all tests and must start
    // empty.
    Db.reset()
    Contributions.clear()
    notificationLog.clear()
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir) } }
    loadPlugin(GitPlugin(), host)
    try {
      block()
    }
    finally {
      // Cancels the plugin's work even when [block] fails.
      host.cancel()
    }
  }

  /** The view of the newest open tab titled [title], once there is one. */
  suspend fun tab(title: String): View =
    withTimeout(30_000) {
      while (TabEntity.all().none { it.view.title == title }) delay(100)
      // Among several tabs with the title, the last one in TabEntity.all() is taken.
      TabEntity.all().last { it.view.title == title }.view.view
    }

  /** Renders [view] until [predicate] holds on its tree (30 s at most) and returns the tree. */
  suspend fun await(view: View, predicate: (UiNode) -> Boolean): UiNode =
    withTimeout(30_000) {
      while (true) {
        val root = view.render()
        if (predicate(root)) return@withTimeout root
        delay(100)
      }
      // Never runs: the loop is left only by the return or by the timeout.
      @Suppress("UNREACHABLE_CODE") error("")
    }

  companion object {
    /** A repository in [dir] with a git user set. */
    fun create(dir: Path): HistoryTestRepo = HistoryTestRepo(dir).apply {
      // The branch is named main, the name the tests use.
      git("init", "-q", "-b", "main")
      git("config", "user.name", "Alice")
      git("config", "user.email", "alice@example.org")
    }
  }
}
