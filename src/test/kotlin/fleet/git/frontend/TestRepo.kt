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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.UiNode
import java.nio.file.Files
import java.nio.file.Path

/** A git repository in [dir] (made with one commit of [files]) with the plugin loaded on it as example/ does. */
class TestRepo(dir: Path, files: Map<String, String>) {
  val dir: Path = dir.toRealPath()

  init {
    git("init", "-q")
    git("config", "user.name", "T")
    git("config", "user.email", "t@example.org")
    files.forEach { (name, text) -> write(name, text) }
    git("add", ".")
    git("commit", "-q", "-m", "init")
  }

  fun git(vararg args: String): String {
    val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
    val out = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")} failed: $out" }
    return out
  }

  fun write(name: String, text: String) {
    Files.writeString(dir.resolve(name), text)
  }

  fun address(name: String): FileAddress = FileAddress.local(dir.resolve(name))

  /** Resets the host, loads the plugin on the repository, runs [body] and cancels the host's scope. */
  fun withPlugin(body: suspend CoroutineScope.(PluginScope) -> Any?) = runBlocking {
    Db.reset()
    Contributions.clear()
    val host = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir) } }
    val pluginScope = loadPlugin(GitPlugin(), host)
    try {
      withTimeout(60_000) { host.body(pluginScope) }
    }
    finally {
      host.cancel()
    }
  }
}

/** The numbers of the lines whose gutter [root] shows a change marker. */
fun markedLines(root: UiNode): List<Int> = buildList {
  root.walk({ node, _ -> if (node.kind == "gutterLine" && node.children.any { it.kind == "canvas" }) add(node.text!!.toInt()) })
}

/** Waits until [value] gives non-null. */
suspend fun <T> awaitValue(value: () -> T?): T {
  while (true) {
    runCatching(value).getOrNull()?.let { return it }
    delay(100)
  }
}
