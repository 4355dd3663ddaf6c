package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import noria.model.ActionContext
import noria.model.ActionRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * A repository `repo` in [parent] whose remote `origin` is the bare repository `remote.git` next to it, with one
 * commit on `main` pushed; [load] loads the plugin on it as example/ does, [close] resets the host.
 */
class TestRepo(parent: Path) : AutoCloseable {
  val remote: Path = parent.toRealPath().resolve("remote.git")
  val dir: Path = parent.toRealPath().resolve("repo")
  private val host = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    git(parent, "init", "-q", "--bare", remote.toString())
    git(parent, "init", "-q", "-b", "main", dir.toString())
    git("config", "user.name", "T")
    git("config", "user.email", "t@example.org")
    commit("a.txt", "a\n")
    git("remote", "add", "origin", remote.toString())
    git("push", "-q", "-u", "origin", "main")
  }

  /** Runs git in [at] and returns its trimmed output; fails when git fails. */
  fun git(at: Path, vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(at.toFile()).redirectErrorStream(true).start()
    val out = String(process.inputStream.readAllBytes()).trim()
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $out" }
    return out
  }

  fun git(vararg args: String): String = git(dir, *args)

  fun commit(name: String, text: String) {
    Files.writeString(dir.resolve(name), text)
    git("add", name)
    git("commit", "-q", "-m", "change $name")
  }

  suspend fun load() {
    Db.reset()
    Contributions.clear()
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir) } }
    loadPlugin(GitPlugin(), host)
    waitFor { repository() != null && findBranch(repository()!!, "refs/heads/main") != null }
  }

  fun repository(): RepositoryEntity? = RepositoryEntity.all().firstOrNull()

  /** The context of an action on the repository (and [branch], a full refname). */
  fun context(branch: String? = null): ActionContext =
    ActionContext.EMPTY.put(GitDataKeys.repositoryEntityKey, repository()).put(GitDataKeys.branchRef, branch)

  fun perform(actionId: String, context: ActionContext = context()) = check(ActionRegistry.perform(context, actionId)) { "$actionId not available" }

  suspend fun waitFor(what: () -> Boolean) = withTimeout(30_000) { while (!what()) delay(100) }

  override fun close() {
    host.cancel()
  }
}
