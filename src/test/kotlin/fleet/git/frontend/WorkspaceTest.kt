/*
 * Each test builds a TestRepo in the JUnit temp dir and loads the plugin, with or without a
 * workspace root. It then finds nodes in the headless rendered views, clicks or types into them,
 * and polls with awaitValue until the database, the notifications or the git repository itself
 * reach the expected state. The shared `repo` field is set in every test, either directly or
 * through clone, and the AfterEach cancels the host scope that its load created.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.impl.EntityTypeProviders
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Host
import fleet.frontend.filetree.extension.internal.fileTreeView
import fleet.frontend.notifications.NotificationEntity
import fleet.git.protocol.GitFileStatus
import fleet.frontend.settings.RegisteredSetting
import fleet.kernel.plugins.Contributions
import fleet.supervisor.api.welcomeScreenView
import kotlinx.coroutines.runBlocking
import noria.UiNode
import noria.View
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** What the plugin offers beside a repository's tabs: the welcome screen's clone, its settings. */
class WorkspaceTest {
  @TempDir
  lateinit var tmp: Path
  private lateinit var repo: TestRepo

  @AfterEach
  fun close() = repo.close()

  /** The welcome screen's clone form with [source] and [location] filled in, after Clone. */
  private suspend fun clone(source: String, location: Path): View {
    // Loading without a workspace root shows the welcome screen; the clone test later waits for a
    // root entity to appear.
    repo = TestRepo(tmp).load(workspace = false)
    val welcome = welcomeScreenView()
    // The list is rebuilt from a fresh render on each call because the tree changes between steps;
    // by render order, index 0 is the source input and index 1 the location.
    fun inputs() = ArrayList<UiNode>().also { list -> welcome.render().walk({ n, _ -> if (n.kind == "textInput") list.add(n) }) }
    // Enter in the location opens an existing folder: a new one is refused, until the source changes
    inputs()[1].type(location.toString())
    // Typing the source only after this error appears keeps the order the comment above describes.
    repo.awaitValue { welcome.render().node("error") }
    inputs()[0].type(source)
    // Clone is polled until it is enabled, so the click never lands on a disabled button.
    repo.awaitValue { welcome.render().node("button", "Clone")?.takeIf { it.enabled } }.click()
    return welcome
  }

  @Test
  fun `clone from the welcome screen opens the cloned repository as the workspace`(): Unit = runBlocking {
    val source = TestRepo(Files.createDirectory(tmp.resolve("source"))).init("a.txt" to "a\n")
    val target = tmp.resolve("clone")
    clone(source.dir.toString(), target)
    // awaitValue retries every 100 ms, for at most 30 s.
    val root = repo.awaitValue { SharedWorkspaceRootEntity.all().firstOrNull() }
    // The expected path goes through toRealPath because TestRepo stores its dir that way, so a
    // symlinked temp dir still compares equal.
    assertEquals(target.toRealPath().toString(), root.fileAddress.path.toNioPath().toString())
    assertEquals("a\n", Files.readString(target.resolve("a.txt")))
    assertEquals(root.fileAddress, repo.awaitValue { RepositoryEntity.all().firstOrNull() }.worktree)
  }

  @Test
  fun `a clone that git refuses shows git's error under the location and opens nothing`(): Unit = runBlocking {
    val welcome = clone(tmp.resolve("missing.git").toString(), tmp.resolve("clone"))
    val error = repo.awaitValue { welcome.render().node("error")?.text }
    assertTrue(error.contains("missing.git"), error)
    // The host was loaded with workspace = false, so any root entity here would come from the
    // failed clone.
    assertEquals(emptyList<SharedWorkspaceRootEntity>(), SharedWorkspaceRootEntity.all())
  }

  @Test
  fun `every git setting is registered once`(): Unit = runBlocking {
    repo = TestRepo(tmp).load(workspace = false)
    val keys = Contributions.of<RegisteredSetting>("setting").map { it.key }
    // The list equals its distinct form only when no key repeats.
    assertEquals(keys.distinct(), keys)
    assertTrue(keys.containsAll(listOf(GitSettingsKeys.autoFetch, GitSettingsKeys.fetchInterval, GitSettingsKeys.confirmPush,
                                       GitSettingsKeys.confirmRevert, gitPullRebasePolicy.settingsKey)), keys.toString())
  }

  @Test
  fun `the plugin's entity types reach the host through their providers`(): Unit = runBlocking {
    repo = TestRepo(tmp).load(workspace = false)
    assertTrue(EntityTypeProviders.registered.containsAll(listOf(GitSetUserDialogEntity, GitBranchSetRemoteDialogEntity, GitDiffTabEntity,
                                                                GitRevisionDiffTabEntity, GitRevisionChanges)))
  }

  @Test
  fun `the slow status notification's Set options sets the status options in the repository`(): Unit = runBlocking {
    repo = TestRepo(tmp).init("a.txt" to "a\n").load()
    val repository = repo.awaitValue { RepositoryEntity.all().firstOrNull() }
    notifyStatusMayBeSlow(repo.plugin, Host(), repository)
    NotificationEntity.all().single { it.title == "Git configuration affects performance" }.action!!.onClick()
    val options = repo.awaitValue {
      // The output is taken only once lines() gives 3, i.e. two config entries plus the empty
      // string after the final newline; the filter below drops that empty line.
      runCatching { repo.git("config", "--local", "--get-regexp", "core.untrackedcache|status.showuntrackedfiles") }.getOrNull()?.takeIf { it.lines().size == 3 }
    }
    assertEquals(listOf("core.untrackedcache true", "status.showuntrackedfiles all"), options.lines().filter { it.isNotEmpty() }.sorted())
  }

  @Test
  fun `git that cannot be started is reported once, however many commands fail`(): Unit = runBlocking {
    repo = TestRepo(tmp).load(workspace = false)
    // Both notifications are created in one transaction, and only the first message is expected
    // under the title.
    Db.transact {
      it.createGitProblemNotification("first")
      it.createGitProblemNotification("second")
    }
    assertEquals(listOf("first"), NotificationEntity.all().filter { it.title == "Cannot execute git command" }.map { it.message })
  }

  @Test
  fun `the file tree's Git menu reverts the chosen file`(): Unit = runBlocking {
    repo = TestRepo(tmp).init("a.txt" to "a\n", "b.txt" to "b\n").load()
    repo.write("a.txt", "a2\n")
    repo.write("b.txt", "b2\n")
    val files = fileTreeView()
    repo.awaitValue { files.render().node("treeItem", "a.txt") }.click()
    // The menu is read only after the plugin's status shows a.txt as modified in the working tree.
    repo.awaitValue { FileStatusEntity.of(repo.address("a.txt"))?.takeIf { it.unstaged.status == GitFileStatus.Modified } }
    val group = files.render().node("menuGroup", "Git")!!
    assertEquals(listOf("Show History", "Revert", "Compare with Branch\u2026", "Compare with Commit\u2026"), group.children.map { it.text })
    group.node("menuItem", "Revert")!!.click()
    // Revert asks for confirmation through a notification whose action is labelled Revert.
    repo.awaitValue { NotificationEntity.all().firstOrNull { it.action?.text == "Revert" } }.action!!.onClick()
    // runCatching turns a failed read into null, so polling goes on until the file holds the
    // committed text.
    assertEquals("a\n", repo.awaitValue { runCatching { Files.readString(repo.dir.resolve("a.txt")) }.getOrNull()?.takeIf { it == "a\n" } })
    // In porcelain output, " M" is an unstaged modification, so only b.txt stays changed and only
    // the chosen file was reverted.
    assertEquals(" M b.txt\n", repo.git("status", "--porcelain"))
  }
}
