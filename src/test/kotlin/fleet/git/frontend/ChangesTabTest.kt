/*
 * Tests of the Git changes tab that act only through its rendered controls and then check the
 * repository with git status, log and config. start builds the repository: init writes the given
 * files and commits them (the amend test reads that commit's subject as init). The setup block
 * then changes the working tree or index, and load starts the plugin on it; AfterEach closes the
 * repository again. row waits for the "Changed files" section, expands it if needed and waits for
 * the file's row. selectedRow also clicks the row and waits for its controls. awaitStatus polls
 * git status until the porcelain output matches exactly.
 */
package fleet.git.frontend

import fleet.frontend.layout.TabEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.notificationLog
import fleet.frontend.settings.FrontendSettings
import fleet.git.protocol.GitFileStatus
import kotlinx.coroutines.runBlocking
import noria.UiNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The Changes tab ("Git") driven through its rendered controls, as a user of example/ drives it. */
class ChangesTabTest {
  /**
   * JUnit gives each test a fresh directory, and the test repository is built on it.
   */
  @TempDir
  lateinit var tmp: Path
  /**
   * Set by start, or directly by a test that does not use start; close reads it after every test.
   */
  private lateinit var repo: TestRepo

  @AfterEach
  fun close() = repo.close()

  private fun start(vararg files: Pair<String, String>, setup: TestRepo.() -> Unit = {}): TestRepo {
    repo = TestRepo(tmp).init(*files)
    repo.setup()
    return repo.load()
  }

  /** The row of [name] in the expanded "Changed files" section, once the tab lists it. */
  private suspend fun row(name: String): UiNode {
    // awaitNode polls the Git view until the lambda finds a node; the section is the parent of its
    // header item.
    val section = repo.awaitNode("Git") { it.node("changedItem", "Changed files")?.parent }
    // A click toggles the section, so it is clicked only while the section is collapsed.
    if (section.props["expanded"] != true) section.click()
    return repo.awaitNode("Git") { it.node("treeItem", name) }
  }

  private suspend fun selectedRow(name: String): UiNode {
    row(name).click()
    // A row counts as selected once it is checked and shows its own checkbox; only then does it
    // carry the revert and edit buttons.
    return repo.awaitNode("Git") { it.node("treeItem", name)?.takeIf { row -> row.checked == true && row.node("checkbox") != null } }
  }

  /**
   * The expected text includes git's trailing newline, and an empty string means a clean tree.
   */
  private suspend fun awaitStatus(expected: String) = repo.awaitValue { repo.git("status", "--porcelain").takeIf { it == expected } }

  @Test
  fun `a workspace without a repository offers to create one and then shows its changes`(): Unit = runBlocking {
    // No init: the directory has no repository, so the tab offers to create one.
    repo = TestRepo(tmp).load()
    repo.awaitNode("Git") { it.node("button", "Create Repository") }.click()
    assertNotNull(repo.awaitNode("Git") { it.node("changedItem", "Changed files") })
    // git prints true with a newline once the directory is a work tree.
    assertEquals("true\n", repo.git("rev-parse", "--is-inside-work-tree"))
  }

  @Test
  fun `the section checkbox stages every change and a row's checkbox unstages its file`(): Unit = runBlocking {
    start("a.txt" to "a\n", "b.txt" to "b\n", "c.txt" to "c\n") {
      // a and b are changed but unstaged, while c's deletion is already in the index.
      write("a.txt", "a2\n")
      write("b.txt", "b2\n")
      // a deletion already staged, whose path git add refuses
      git("rm", "-q", "c.txt")
    }
    row("b.txt")
    // The section checkbox stages every file, shown by the index column M or D with a blank
    // working-tree column.
    repo.awaitNode("Git") { it.node("changedItem", "Changed files")?.node("checkbox") }.click()
    awaitStatus("M  a.txt\nM  b.txt\nD  c.txt\n")

    selectedRow("a.txt")
    // Clicking the checked box of a.txt unstages only a.txt, moving its M into the working-tree
    // column.
    repo.awaitNode("Git") { it.node("treeItem", "a.txt")?.node("checkbox")?.takeIf { box -> box.checked == true } }.click()
    awaitStatus(" M a.txt\nM  b.txt\nD  c.txt\n")
  }

  @Test
  fun `a stage that git refuses shows the file unstaged again and git's error`(): Unit = runBlocking {
    start("a.txt" to "a\n") { write("a.txt", "a2\n") }
    row("a.txt")
    // With an index.lock present git refuses to write the index, so the stage fails.
    Files.createFile(repo.dir.resolve(".git/index.lock"))
    // Emptied so that only this test's failure can match.
    notificationLog.clear()
    repo.awaitNode("Git") { it.node("changedItem", "Changed files")?.node("checkbox") }.click()
    repo.awaitValue { synchronized(notificationLog) { notificationLog.firstOrNull { it.contains("index.lock") } } }
    // After the failure the file's entity is back to unstaged Modified, and git agrees.
    repo.awaitValue { FileStatusEntity.of(repo.address("a.txt"))?.takeIf { it.staged.status == GitFileStatus.Unchanged && it.unstaged.status == GitFileStatus.Modified } }
    assertEquals(" M a.txt\n", repo.git("status", "--porcelain"))
  }

  @Test
  fun `the revert button of a row restores the file from HEAD`(): Unit = runBlocking {
    start("a.txt" to "a\n") { write("a.txt", "changed\n") }
    // icons.undo is the revert button of the selected row.
    selectedRow("a.txt").node("button", "icons.undo")!!.click()
    // "Show confirmation on revert" is on by default: nothing changes until the notification's Revert
    val confirmation = repo.awaitValue { NotificationEntity.all().firstOrNull { it.action?.text == "Revert" } }
    assertEquals("changed\n", Files.readString(repo.dir.resolve("a.txt")))
    // The notification's Revert action does the revert.
    confirmation.action!!.onClick()
    repo.awaitValue { runCatching { Files.readString(repo.dir.resolve("a.txt")) }.getOrNull()?.takeIf { it == "a\n" } }
    awaitStatus("")
  }

  @Test
  fun `while the revert confirmation is off the revert button acts at once`(): Unit = runBlocking {
    start("a.txt" to "a\n") { write("a.txt", "changed\n") }
    // The setting is changed for this test only and restored in finally, so the other tests still
    // get the confirmation.
    FrontendSettings.set(GitSettingsKeys.confirmRevert, false)
    try {
      selectedRow("a.txt").node("button", "icons.undo")!!.click()
      awaitStatus("")
      // No notification with an action means no confirmation was asked for.
      assertEquals(emptyList<NotificationEntity>(), NotificationEntity.all().filter { it.action != null })
    }
    finally {
      FrontendSettings.set(GitSettingsKeys.confirmRevert, true)
    }
  }

  @Test
  fun `selecting a change previews its diff, confirming it keeps the diff tab and Edit opens the file`(): Unit = runBlocking {
    start("a.txt" to "a\n") { write("a.txt", "a2\n") }
    // A single click opens the diff as a preview tab.
    row("a.txt").click()
    val delta = repo.awaitNode { it.node("delta") }
    assertEquals(repo.address("a.txt").toString(), delta.text)
    assertEquals(listOf(true), TabEntity.all().filter { it.view.title == "git.changes.diff" }.map { it.view.preview })

    // Typing an empty string on the row confirms it, turning the preview into a kept tab.
    repo.awaitNode("Git") { it.node("treeItem", "a.txt") }.type("")
    assertNotNull(repo.awaitValue { TabEntity.all().singleOrNull { it.view.title == "git.changes.diff" && !it.view.preview } })

    // Edit opens the file in the host's editor, with the gutter marking its changed line
    selectedRow("a.txt").node("button", "icons.edit")!!.click()
    val editor = repo.awaitValue { TabEntity.all().firstOrNull { it.view.title == "editor" } }
    assertEquals(listOf(1), repo.awaitValue { markedLines(editor.view.view.render()).takeIf { it.isNotEmpty() } })
  }

  @Test
  fun `commit commits the staged changes with the typed message`(): Unit = runBlocking {
    start("a.txt" to "a\n") {
      write("a.txt", "a2\n")
      git("add", "a.txt")
    }
    row("a.txt")
    repo.awaitNode("Git") { it.node("textInput") }.type("Second")
    repo.awaitNode("Git") { it.node("button", "Commit")?.takeIf { b -> b.enabled } }.click()
    repo.awaitValue { repo.git("log", "-1", "--format=%s").takeIf { it == "Second\n" } }
    awaitStatus("")
  }

  @Test
  fun `without a user name the commit asks for one and sets it in the repository`(): Unit = runBlocking {
    start("a.txt" to "a\n") {
      write("a.txt", "a2\n")
      git("add", "a.txt")
      // An empty user name makes the commit ask for one.
      git("config", "user.name", "")
    }
    row("a.txt")
    repo.awaitNode("Git") { it.node("textInput") }.type("By Ann")
    repo.awaitNode("Git") { it.node("button", "Commit")?.takeIf { b -> b.enabled } }.click()
    // The dialog is the node whose text starts with dialog and that holds the Set and Commit
    // button.
    val dialog = repo.awaitNode { it.takeIf { v -> v.text?.startsWith("dialog") == true && v.node("button", "Set and Commit") != null } }
    val inputs = ArrayList<UiNode>().also { list -> dialog.walk({ n, _ -> if (n.kind == "textInput") list.add(n) }) }
    // typed without Enter, which would set the user and commit as the button does
    for ((input, text) in inputs.zip(listOf("Ann", "ann@example.org"))) input.onInput!!(input.handlerScope(), text)
    dialog.node("button", "Set and Commit")!!.click()
    repo.awaitValue { repo.git("log", "-1", "--format=%an %ae %s").takeIf { it == "Ann ann@example.org By Ann\n" } }
    // The name is written to the repository's own config, not to the global one.
    assertEquals("Ann\n", repo.git("config", "--local", "user.name"))
  }

  @Test
  fun `amend replaces the last commit and shows its changes`(): Unit = runBlocking {
    start("a.txt" to "a\n") {
      write("b.txt", "b\n")
      git("add", "b.txt")
      git("commit", "-q", "-m", "second")
      write("a.txt", "a2\n")
      git("add", "a.txt")
    }
    row("a.txt")
    repo.awaitNode("Git") { it.node("button", "icons.configure") }.click()
    // Amend from the options menu changes the section to the changes from HEAD.
    repo.awaitNode("Git") { it.node("menuItem", "Amend") }.click()
    assertNotNull(repo.awaitNode("Git") { it.node("changedItem", "Changes from HEAD") })
    // The diff tab is opened so that the amend pair of a.txt is made and loaded.
    navigate(gitChangesDiffTabViewType, GitChangesDiffTabLocation(Expand.Items(listOf(repo.address("a.txt")))))
    /** The loaded amend diff pair of a.txt, the tabs rendered first (the diff tab makes its pairs as it renders). */
    fun amendPair() = repo.views().let { DiffPair.of(repo.address("a.txt"), DiffType.AMEND)?.takeIf { it.isLoaded } }
    // The pair before the amend, used to tell it apart from the pair made for the new HEAD.
    val before = repo.awaitValue { amendPair() }
    repo.awaitNode("Git") { it.node("textInput") }.type("amended")
    repo.awaitNode("Git") { it.node("button", "Amend")?.takeIf { b -> b.enabled } }.click()
    // The commit second is replaced, so only amended and init remain.
    repo.awaitValue { repo.git("log", "--format=%s").takeIf { it == "amended\ninit\n" } }
    // The amended commit holds both the staged a.txt and the b.txt of the commit it replaced.
    assertEquals("a.txt\nb.txt\n", repo.git("show", "--format=", "--name-only", "HEAD"))
    // the pair made again for the new HEAD loads its diff too
    repo.awaitValue<DiffPair> { amendPair()?.takeIf { it != before } }
  }

  @Test
  fun `amend off drops the files of HEAD from the diff tab, amend on again brings them back`(): Unit = runBlocking {
    start("a.txt" to "a\n") {
      write("b.txt", "b\n")
      git("add", "b.txt")
      git("commit", "-q", "-m", "second")
      write("a.txt", "a2\n")
    }
    row("a.txt")
    navigate(gitChangesDiffTabViewType, GitChangesDiffTabLocation(Expand.Items(listOf(repo.address("a.txt")))))
    // Collects the delta texts in render order and matches them exactly against the named files.
    suspend fun awaitDeltas(vararg names: String) = repo.awaitNode("git.changes.diff") { root ->
      buildList { root.walk({ n, _ -> if (n.kind == "delta") add(n.text) }) }.takeIf { it == names.map { name -> repo.address(name).toString() } }
    }
    suspend fun toggleAmend(item: String) {
      repo.awaitNode("Git") { it.node("button", "icons.configure") }.click()
      repo.awaitNode("Git") { it.node("menuItem", item) }.click()
    }
    awaitDeltas("a.txt")
    toggleAmend("Amend")
    awaitDeltas("a.txt", "b.txt")
    // While amend is on, the menu item is shown checked, with the check mark before its label.
    toggleAmend("✓ Amend")
    awaitDeltas("a.txt")
    toggleAmend("Amend")
    awaitDeltas("a.txt", "b.txt")
  }

  @Test
  fun `group by directory puts files under their folder`(): Unit = runBlocking {
    start("a.txt" to "a\n") { write("dir/c.txt", "c\n") }
    row("c.txt")
    repo.awaitNode("Git") { it.node("button", "icons.configure") }.click()
    // The item may start checked or unchecked, so both labels are accepted.
    val groupBy = repo.awaitNode("Git") { it.node("menuItem", "Group by Directory") ?: it.node("menuItem", "\u2713 Group by Directory") }
    val grouped = groupBy.text!!.startsWith("✓")
    assertEquals(grouped, repo.views("Git").any { it.node("treeItem", "dir") != null })
    groupBy.click()
    // Waits for the render in which the dir row has appeared or gone, whichever is the opposite of
    // before.
    val row = repo.awaitNode("Git") { it.node("treeItem", "c.txt")?.takeIf { _ -> (it.node("treeItem", "dir") != null) != grouped } }
    // A file under its folder row is at depth 2; without grouping it sits at depth 1.
    assertEquals(if (grouped) 1 else 2, row.props["depth"])
  }
}
