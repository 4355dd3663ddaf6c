package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import fleet.frontend.WindowHeaderWidget
import fleet.frontend.notifications.notificationLog
import fleet.frontend.ui.gotoPanel.gotoPanelRequests
import noria.StateCell
import noria.UiNode
import noria.View
import noria.model.ActionContext
import noria.model.ActionRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * A repository `repo` in [parent] whose remote `origin` is the bare repository `remote.git` next to it, with one
 * commit on `main` pushed; [load] loads the plugin on it as example/ does, [close] resets the host.
 */
class RemoteTestRepo(parent: Path) : AutoCloseable {
  /**
   * Real paths, so they match the addresses the plugin builds.
   */
  val remote: Path = parent.toRealPath().resolve("remote.git")
  val dir: Path = parent.toRealPath().resolve("repo")
  private val host = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  lateinit var pluginScope: PluginScope

  init {
    // The bare remote starts on main, so the push below creates origin/main.
    git(parent, "init", "-q", "--bare", "-b", "main", remote.toString())
    git(parent, "init", "-q", "-b", "main", dir.toString())
    git("config", "user.name", "T")
    git("config", "user.email", "t@example.org")
    commit("a.txt", "a\n")
    git("remote", "add", "origin", remote.toString())
    // -u makes origin/main the upstream of main, which push and pull without arguments need.
    git("push", "-q", "-u", "origin", "main")
  }

  /** Runs git in [at] and returns its trimmed output; fails when git fails. */
  fun git(at: Path, vararg args: String): String = runGit(at, *args).trim()

  fun git(vararg args: String): String = git(dir, *args)

  fun commit(name: String, text: String) {
    Files.writeString(dir.resolve(name), text)
    git("add", name)
    git("commit", "-q", "-m", "change $name")
  }

  /** Commits [name] in another clone of the remote and pushes it there: the remote moves ahead. */
  fun commitElsewhere(name: String, text: String) {
    // The clone is made once, next to remote.git, and pulled on every later call, so each push
    // lands on top of the remote's newest commit.
    val other = remote.resolveSibling("other")
    if (!Files.exists(other)) git(remote.parent, "clone", "-q", remote.toString(), other.toString())
    git(other, "pull", "-q")
    Files.writeString(other.resolve(name), text)
    git(other, "add", name)
    git(other, "-c", "user.name=O", "-c", "user.email=o@example.org", "commit", "-q", "-m", "remote $name")
    git(other, "push", "-q")
  }

  suspend fun load() {
    Db.reset()
    Contributions.clear()
    notificationLog.clear()
    // Unlike HistoryTestRepo, this also clears the goto panel requests.
    gotoPanelRequests.clear()
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir) } }
    pluginScope = loadPlugin(GitPlugin(), host)
    // Waits until the plugin has found main and a remote. An exception from remotes counts as not
    // ready yet.
    waitFor { repository()?.let { findBranch(it, "refs/heads/main") != null && runCatching { it.remotes.isNotEmpty() }.getOrDefault(false) } == true }
  }

  fun repository(): RepositoryEntity? = RepositoryEntity.all().firstOrNull()

  /** The context of an action on the repository (and [branch], a full refname). */
  fun context(branch: String? = null): ActionContext =
    ActionContext.EMPTY.put(GitDataKeys.repositoryEntityKey, repository()).put(GitDataKeys.branchRef, branch)

  fun perform(actionId: String, context: ActionContext = context()) = check(ActionRegistry.perform(context, actionId)) { "$actionId not available" }

  /** The window header's branch widget as the host shows it, with the branches popup open. */
  suspend fun branchesPopup(): View {
    val widget = Contributions.of<WindowHeaderWidget>("windowHeaderWidget").single()
    // The popup starts closed.
    val cell = StateCell(false)
    return View("window header") { widget.render(this, cell) }.also { openPopup(it) }
  }

  /** Opens the popup of the branch widget [header] (again) and waits until the database keeps it open. */
  suspend fun openPopup(header: View) = waitFor {
    // Clicks only while the header shows one control, that is while the popup is closed, so a
    // retry never closes it again.
    header.render().controls().let { if (it.size == 1) it.first().click() }
    header.render().controls().size > 1 && GitBranchSelectorEntity.all().any { it.shown }
  }

  suspend fun waitFor(what: () -> Boolean) = withTimeout(30_000) { while (!what()) delay(100) }

  override fun close() {
    // Leaves the database alone; the next load resets it.
    Contributions.clear()
    host.cancel()
  }
}

/** The first node of the tree showing [text]. */
fun UiNode.find(text: String): UiNode {
  var found: UiNode? = null
  // The first match in walk order wins.
  walk({ node, _ -> if (found == null && node.text == text) found = node })
  // The dump of the whole tree goes into the error to show what was rendered instead.
  return found ?: error("no node \"$text\" in\n${dump()}")
}

/** The nearest node of [kind] above this one (or this one). */
fun UiNode.up(kind: String): UiNode = generateSequence(this) { it.parent }.first { it.kind == kind }
