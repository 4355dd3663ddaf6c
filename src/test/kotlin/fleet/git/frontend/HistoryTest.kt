/*
 * Drives the plugin's History views through their rendered UI trees. Each test builds a repository
 * with HistoryTestRepo and loads the plugin with withPlugin. It then finds nodes by kind and text,
 * clicks or types into them, and polls with await until the re-rendered tree or git's own output
 * shows the expected state. The private helpers search a UiNode tree by node kind, so subjects and
 * row rely on each log row being a listItem whose first text is the commit subject. Expected
 * values come from git commands run in the same repository rather than hard-coded hashes.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.frontend.clipboard
import fleet.frontend.layout.TabEntity
import fleet.frontend.notifications.notificationLog
import fleet.frontend.ui.gotoPanel.gotoPanelRequests
import fleet.git.protocol.Oid
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.UiNode
import noria.View
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.datatransfer.DataFlavor
import java.nio.file.Path

/** The History tab: the log, the details of a commit, its menu and the reset. */
class HistoryTest {
  /**
   * JUnit gives each test a fresh temporary directory here; it may not be a real path, while
   * HistoryTestRepo keeps the real path of it.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * Adds every node of the subtree whose kind matches, in the order walk visits them; the result
   * is an empty list when nothing matches.
   */
  private fun nodes(node: UiNode, kind: String): List<UiNode> =
    ArrayList<UiNode>().also { out -> node.walk({ n, _ -> if (n.kind == kind) out.add(n) }) }

  /**
   * Nodes whose text is null are skipped, so the result can be shorter than nodes(node, kind).
   */
  private fun texts(node: UiNode, kind: String = "text"): List<String> = nodes(node, kind).mapNotNull { it.text }

  /** The subjects of the log's rows, top to bottom (the rows of an open popup aside). */
  private fun subjects(root: UiNode): List<String> =
    nodes(root, "listItem").filter { generateSequence(it) { n -> n.parent }.none { n -> n.kind == "popup" } }.mapNotNull { texts(it).firstOrNull() }

  /** The row of the commit with [subject]. */
  private fun row(root: UiNode, subject: String): UiNode? = nodes(root, "listItem").firstOrNull { texts(it).firstOrNull() == subject }

  /** Chooses [item] (the start of its text) in the context menu of the commit with [subject], once the log shows it. */
  private suspend fun HistoryTestRepo.menu(log: View, subject: String, item: String) {
    // The whole attempt runs inside await, so it is retried on each render; returning false while
    // the row is not yet shown just waits for the next one.
    await(log) { root ->
      val menu = nodes(row(root, subject) ?: return@await false, "contextMenu").single()
      // Opens the context menu only while no menuItem is under its parent, so a retry does not
      // click the open menu again.
      if (nodes(menu.parent!!, "menuItem").isEmpty()) menu.click()
      // Renders afresh because the click changed the tree; ?.click() gives null when no item
      // starts with item, which makes the predicate false and await tries again.
      nodes(row(log.render(), subject) ?: return@await false, "menuItem").firstOrNull { it.text!!.startsWith(item) }?.click() != null
    }
  }

  /**
   * Actions run git asynchronously, so this polls every 100 ms until git's trimmed output equals
   * expected and fails with a timeout after 30 s.
   */
  private suspend fun HistoryTestRepo.awaitGit(expected: String, vararg args: String) {
    withTimeout(30_000) { while (git(*args) != expected) delay(100) }
  }

  /** Three commits: commit i adds b<i>.txt and writes i into d/a.txt. */
  private fun threeCommits(): HistoryTestRepo = HistoryTestRepo.create(dir).apply {
    // After this, HEAD~2 is commit 1, HEAD~1 is commit 2 and HEAD is commit 3; b<i>.txt exists
    // from commit i on, and d/a.txt holds i.
    for (i in 1..3) commit("commit $i\n\nbody $i", "d/a.txt" to "$i\n", "b$i.txt" to "b\n")
  }

  /**
   * With 105 commits (c 0 to c 104), comparing against git log checks both that every commit was
   * loaded and that they appear newest first.
   */
  @Test
  fun `the log lists every commit newest first, loading the next page at the end of the list`() = runBlocking {
    val repo = HistoryTestRepo.create(dir)
    repo.git("commit", "-q", "--allow-empty", "-m", "c 0")
    // A single shell process makes commits c 1 to c 104, and waitFor blocks until it has finished.
    ProcessBuilder("sh", "-c", "for i in $(seq 1 104); do git commit -q --allow-empty -m \"c \$i\"; done")
      .directory(repo.dir.toFile()).start().waitFor()
    repo.withPlugin {
      val log = tab("Git Log")
      val root = await(log) { subjects(it).size == 105 }
      assertEquals(git("log", "--format=%s").lines(), subjects(root))
    }
  }

  @Test
  fun `the filters narrow the log to a text, a revision, an author, a branch or a path`() = runBlocking {
    val repo = threeCommits()
    // A fourth, empty commit by another author gives the author filter exactly one match.
    repo.git("-c", "user.name=Bob", "-c", "user.email=bob@example.org", "commit", "-q", "--allow-empty", "-m", "by bob")
    // HEAD~2 is now commit 2, so side's log is commit 2 and commit 1.
    repo.git("branch", "side", "HEAD~2")
    repo.withPlugin {
      val log = tab("Git Log")
      val all = listOf("by bob", "commit 3", "commit 2", "commit 1")
      await(log) { subjects(it) == all }
      // Re-renders on each call so that the node belongs to the current tree; the first textInput
      // is the text filter.
      fun input() = nodes(log.render(), "textInput").first()
      /** Opens the filter popup of button [index] and chooses the item starting with [text] (which closes it). */
      fun choose(index: Int, text: String) {
        // Buttons are indexed in tree order: 0 opens the branch list, 1 the author list and 2 the
        // path popup, as the calls below use them.
        nodes(log.render(), "button")[index].click()
        nodes(log.render(), "listItem").first { it.text?.startsWith(text) == true }.click()
      }

      input().type("commit 2")
      await(log) { subjects(it) == listOf("commit 2") }
      // The extra commit on top makes HEAD~3 commit 1, and its short hash filters as a revision.
      input().type(git("rev-parse", "--short", "HEAD~3"))
      await(log) { subjects(it) == listOf("commit 1") }
      // An empty text removes the text filter, bringing back all four subjects.
      input().type("")
      await(log) { subjects(it) == all }

      choose(1, "Bob")
      await(log) { subjects(it) == listOf("by bob") }
      // Resets the author filter so that the branch filter is then seen on its own.
      choose(1, "All")
      choose(0, "side")
      await(log) { subjects(it) == listOf("commit 2", "commit 1") }
      choose(0, "main")
      await(log) { subjects(it) == all }

      nodes(log.render(), "button")[2].click()
      // The path popup's input is the second textInput, after the text filter.
      nodes(log.render(), "textInput")[1].type("b2.txt")
      await(log) { subjects(it) == listOf("commit 2") }
      nodes(log.render(), "textInput")[1].type("b3.txt")
      await(log) { subjects(it) == listOf("commit 3") }
      // A box whose only text is b2.txt, the path typed earlier, chooses that path again.
      nodes(log.render(), "box").first { texts(it) == listOf("b2.txt") }.click()
      await(log) { subjects(it) == listOf("commit 2") }
      // after the Path popup, the Branch popup opens with its own list
      choose(0, "side")
      // side holds commit 2 and commit 1, and the b2.txt path filter still applies, so only commit
      // 2 is left.
      await(log) { subjects(it) == listOf("commit 2") }
    }
  }

  @Test
  fun `the repository filter shows the log of another repository of the workspace`() = runBlocking {
    // Built without create because dir itself is not a repository and has no git user, hence the
    // -c options on each commit.
    val workspace = HistoryTestRepo(dir)
    for (name in listOf("r1", "r2")) {
      workspace.git("init", "-q", name)
      workspace.git("-C", name, "-c", "user.name=A", "-c", "user.email=a@example.org", "commit", "-q", "--allow-empty", "-m", "in $name")
    }
    workspace.withPlugin {
      val log = tab("Git Log")
      // The repository button's tooltip names the repository shown first, which the test does not
      // fix, so the other one is derived from it.
      val shown = texts(await(log) { subjects(it).isNotEmpty() }, "tooltip").first()
      val other = if (shown == "r1") "r2" else "r1"
      nodes(log.render(), "button").first { texts(it, "tooltip").firstOrNull() == shown }.click()
      nodes(log.render(), "listItem").first { it.text == other }.click()
      await(log) { subjects(it) == listOf("in $other") }
    }
  }

  @Test
  fun `selecting a commit shows its subject, body and files, grouped by directory or not`() = runBlocking {
    threeCommits().withPlugin {
      val log = tab("Git Log")
      row(await(log) { "commit 2" in subjects(it) }, "commit 2")!!.click()
      var root = await(log) { "b2.txt" in texts(it, "treeItem") }
      // The files of commit 2 in tree order: b2.txt at the top level, then directory d holding
      // a.txt.
      assertEquals(listOf("b2.txt", "d", "a.txt"), texts(root, "treeItem"))
      // The subject is shown but the body stays hidden until the chevron inside the message text
      // expands it.
      assertTrue(texts(root).any { it.startsWith("commit 2") } && "body 2" !in texts(root))
      nodes(root, "button").first { it.text == "icons.chevronDown" && it.parent?.kind == "text" }.click()
      assertTrue("body 2" in texts(log.render()))

      nodes(log.render(), "button").first { it.text == "icons.configure" }.click()
      // Choosing Directory turns directory grouping off, which drops the d node and leaves only
      // file names.
      nodes(log.render(), "menuItem").first { it.text == "Directory" }.click()
      root = await(log) { "d" !in texts(it, "treeItem") }
      assertEquals(listOf("b2.txt", "a.txt"), texts(root, "treeItem"))
    }
  }

  /** Chooses the commit with [subject] in the log and returns the commit tab it opens. */
  private suspend fun HistoryTestRepo.openCommit(subject: String): View {
    // The row is clicked in the log tab, and the Commit tab it opens is awaited by title.
    val log = tab("Git Log")
    row(await(log) { subject in subjects(it) }, subject)!!.click()
    return tab("Commit")
  }

  @Test
  fun `choosing a commit opens one permanent commit tab for it`() = runBlocking {
    threeCommits().withPlugin {
      openCommit("commit 2")
      // Gives a possible second Commit tab time to appear before the tabs are counted.
      delay(500)
      val tabs = TabEntity.all().filter { it.view.title == "Commit" }
      assertEquals(1, tabs.size)
      assertEquals(false, tabs.single().view.preview)
      // The tab targets commit 2, which is HEAD~1 in threeCommits.
      assertEquals(GitDiffTarget.Commit(Oid(git("rev-parse", "HEAD~1"))), (tabs.single().view.entity as GitRevisionDiffTabEntity).target)
    }
  }

  @Test
  fun `the commit tab shows the diff of each file at that commit, and Edit opens the file`() = runBlocking {
    threeCommits().withPlugin {
      val commitTab = openCommit("commit 2")
      val root = await(commitTab) { nodes(it, "patch").size == 2 }
      assertEquals(listOf("b2.txt", "d/a.txt"), texts(root, "file"))
      // The lines of each patch joined with an empty string between patches, the trailing one
      // dropped: b2.txt adds b, and d/a.txt replaces 1 with 2.
      assertEquals(listOf("+b", "", "-1", "+2"), nodes(root, "patch").flatMap { texts(it, "line") + "" }.dropLast(1))
      // Index 1 is the Edit button of d/a.txt, following the file order checked above.
      nodes(root, "button").filter { it.text == "Edit" }[1].click()
      val file = FileAddress.local(dir.resolve("d/a.txt").toRealPath())
      // Polls until some editor shows the document of that file; a null at either step keeps it
      // polling.
      withTimeout(30_000) { while (entity(DocumentFileEntity.fileAddressAttr, file)?.let { entities(EditorEntity.documentAttr, it.document) }.isNullOrEmpty()) delay(100) }
    }
  }

  @Test
  fun `a merge commit shows its changes against its first parent`() = runBlocking {
    HistoryTestRepo.create(dir).apply {
      commit("base", "a.txt" to "a\n")
      git("checkout", "-q", "-b", "side")
      commit("side", "side.txt" to "s\n")
      git("checkout", "-q", "main")
      commit("main", "b.txt" to "b\n")
      // A no-fast-forward merge of side into main, whose first parent is the main commit that
      // added b.txt.
      git("merge", "-q", "--no-ff", "side", "-m", "merge")
    }.withPlugin {
      val commitTab = openCommit("merge")
      // Against the first parent only side.txt differs, because b.txt is already there.
      assertEquals(listOf("side.txt"), texts(await(tab("Git Log")) { "side.txt" in texts(it, "treeItem") }, "treeItem"))
      assertEquals(listOf("+s"), texts(await(commitTab) { nodes(it, "patch").isNotEmpty() }, "line"))
    }
  }

  @Test
  fun `the commit menu checks out the commit, starts a branch there, copies its hash and compares it with the current branch`() = runBlocking {
    threeCommits().withPlugin {
      val log = tab("Git Log")
      val first = git("rev-parse", "HEAD~2")
      menu(log, "commit 1", "Copy Revision Number")
      // Polls until the clipboard holds exactly the full hash of commit 1.
      awaitValue { clipboard.getContents(null)?.getTransferData(DataFlavor.stringFlavor)?.takeIf { it == first } }
      menu(log, "commit 1", "New Branch from Here")
      // The start handed to the go-to panel uses the 7-character short hash in both of its fields.
      assertEquals(GitNewBranchStart(first.take(7), first.take(7)), gotoPanelRequests.last().actionContext[GitDataKeys.newBranchStart])

      menu(log, "commit 1", "Compare with Current Branch")
      val diff = await(tab("Directory Diff")) { texts(it, "treeItem").isNotEmpty() }
      assertEquals(listOf("b2.txt", "b3.txt", "d", "a.txt"), texts(diff, "treeItem"))

      menu(log, "commit 1", "Checkout")
      awaitGit(first, "rev-parse", "HEAD")
      // Checking out a commit detaches HEAD, so the abbreviated ref reads HEAD.
      assertEquals("HEAD", git("rev-parse", "--abbrev-ref", "HEAD"))
    }
  }

  @Test
  fun `the directory diff lists the files that differ from the working tree and opens their diff`() = runBlocking {
    threeCommits().withPlugin {
      val log = tab("Git Log")
      menu(log, "commit 3", "Show Diff with Working Tree")
      val empty = tab("Directory Diff")
      // commit 3 is HEAD and the tree is clean, so the view shows only the no-differences message.
      assertTrue(texts(await(empty) { texts(it).isNotEmpty() }).single().startsWith("No files with differences found in"))

      // b1.txt changes locally; against commit 2, it, b3.txt and d/a.txt differ.
      write("b1.txt", "local\n")
      menu(log, "commit 2", "Show Diff with Working Tree")
      // Waits for the second Directory Diff tab, so that tab() below returns the new tab and not
      // the empty one.
      withTimeout(30_000) { while (TabEntity.all().count { it.view.title == "Directory Diff" } < 2) delay(100) }
      val diff = await(tab("Directory Diff")) { texts(it, "treeItem").isNotEmpty() }
      assertEquals(listOf("b1.txt", "b3.txt", "d", "a.txt"), texts(diff, "treeItem"))
      // selecting one file after another keeps a single preview tab
      fun commitTabs() = TabEntity.all().filter { it.view.title == "Commit" }
      // Index 1 is b3.txt, in the order b1.txt, b3.txt, d, a.txt.
      nodes(diff, "treeItem")[1].click()
      val first = awaitValue { commitTabs().singleOrNull() }
      nodes(diff, "treeItem")[3].click()
      // Selecting a.txt replaces the Commit tab: the list differs from first but still holds one
      // tab.
      assertEquals(1, awaitValue { commitTabs().takeIf { it != listOf(first) } }.size)
      // Invokes the first item's confirm handler directly, as a confirm such as Enter would.
      nodes(diff, "treeItem").first().onConfirm!!.invoke(nodes(diff, "treeItem").first().handlerScope(), "")
      val files = await(tab("Commit")) { nodes(it, "patch").size == 3 }
      // b1.txt's patch comes first: line b replaced by local.
      assertEquals(listOf("-b", "+local"), texts(nodes(files, "patch").first(), "line"))
    }
  }

  @Test
  fun `reset moves the branch in the mode chosen in the menu`() = runBlocking {
    threeCommits().withPlugin {
      val log = tab("Git Log")
      // b1.txt is not touched by commits 2 or 3, so reset --keep can carry this change.
      write("b1.txt", "local\n")
      menu(log, "commit 2", "Keep")
      awaitGit("commit 2", "log", "-1", "--format=%s")
      assertEquals("M b1.txt", git("status", "--short"))

      // Mixed to commit 1 moves the index but not the work tree, so d/a.txt shows modified and
      // b2.txt untracked; trim drops the leading space that git() trims only from the first line.
      menu(log, "commit 1", "Mixed")
      awaitGit("commit 1", "log", "-1", "--format=%s")
      assertEquals(listOf("M b1.txt", "M d/a.txt", "?? b2.txt"), git("status", "--short").lines().map { it.trim() })

      menu(log, "commit 1", "Hard")
      // Hard resets the work tree as well, and b2.txt stays as the one untracked file.
      awaitGit("?? b2.txt", "status", "--short")
    }
  }

  @Test
  fun `a reset that git refuses leaves the branch and tells why`() = runBlocking {
    threeCommits().withPlugin {
      val log = tab("Git Log")
      // d/a.txt differs between commit 3 and commit 2 and now also locally, which makes reset
      // --keep refuse, so the branch and the change stay.
      write("d/a.txt", "local\n")
      menu(log, "commit 2", "Keep")
      withTimeout(30_000) { while (notificationLog.isEmpty()) delay(100) }
      assertTrue("Failed to reset --keep" in notificationLog.single() && "d/a.txt" in notificationLog.single(), notificationLog.toString())
      assertEquals("commit 3", git("log", "-1", "--format=%s"))
      assertEquals("M d/a.txt", git("status", "--short"))
    }
  }
}
