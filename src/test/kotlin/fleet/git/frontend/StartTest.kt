/*
 * Checks that the plugin, once loaded on a workspace root, finds the git repository there and
 * keeps a FileStatusEntity per file whose staged and unstaged statuses match git's. It also checks
 * that a later file write updates those statuses. The repository is prepared with git first. Then
 * the database and contributions are reset, the root is registered and the plugin is loaded on its
 * own scope, which the finally block cancels.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.git.protocol.GitFileStatus
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Loads the plugin on a repository the way example/ does and checks the status it keeps of the files. */
class StartTest {
  @TempDir
  lateinit var dir: Path

  private fun git(vararg args: String) = runGit(dir, *args)

  /**
   * Null until the plugin has recorded the file; first is the staged status, second the unstaged
   * one.
   */
  private fun status(name: String): Pair<GitFileStatus, GitFileStatus>? =
    FileStatusEntity.of(FileAddress.local(dir.resolve(name)))?.let { it.staged.status to it.unstaged.status }

  @Test
  fun `the plugin finds the repository and keeps the status of its files current`() = runBlocking {
    git("init", "-q")
    git("config", "user.name", "T")
    git("config", "user.email", "t@example.org")
    Files.writeString(dir.resolve("modified.txt"), "a\n")
    Files.writeString(dir.resolve("staged.txt"), "b\n")
    git("add", ".")
    git("commit", "-q", "-m", "init")
    Files.writeString(dir.resolve("modified.txt"), "a2\n")
    Files.writeString(dir.resolve("staged.txt"), "b2\n")
    git("add", "staged.txt")
    Files.writeString(dir.resolve("untracked.txt"), "u\n")

    Db.reset()
    Contributions.clear()
    val host = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(dir.toRealPath()) } }
    loadPlugin(GitPlugin(), host)
    // From here on dir is the real path, so the addresses built by status match the root
    // registered above.
    dir = dir.toRealPath()
    try {
      // Waits until the untracked file has a status before any assertion.
      withTimeout(30_000) { while (status("untracked.txt") == null) delay(100) }
      assertEquals(GitFileStatus.Unchanged to GitFileStatus.Modified, status("modified.txt"))
      assertEquals(GitFileStatus.Modified to GitFileStatus.Unchanged, status("staged.txt"))
      // An untracked file counts as Added on the unstaged side.
      assertEquals(GitFileStatus.Unchanged to GitFileStatus.Added, status("untracked.txt"))

      Files.writeString(dir.resolve("staged.txt"), "b3\n")
      // staged.txt now also differs from the index, so its unstaged side turns Modified.
      withTimeout(30_000) { while (status("staged.txt")?.second != GitFileStatus.Modified) delay(100) }
    }
    finally {
      host.cancel()
    }
  }
}
