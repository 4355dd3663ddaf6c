/*
 * Drives a real git repository in a temporary directory into a stopped merge or rebase, loads it
 * through TestRepo, and resolves the conflict by clicking nodes rendered in the "Git" and
 * "git.changes.diff" views. diverge builds the two diverging branches and merge stops git on
 * f.txt. clickConflictRow opens the three-way view, and editors waits for its three editors. Every
 * step waits through awaitNode or awaitValue, whose lambdas return null until the UI or git
 * reaches the wanted state. Each test must assign repo, through diverge, merge or directly, before
 * close runs after it.
 */
package fleet.git.frontend

import fleet.frontend.editor.layout
import fleet.frontend.editor.undo
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import noria.UiNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** A merge that stopped on a conflict, resolved through the Changes tab and the three-way view. */
class ConflictsTest {
  @TempDir
  lateinit var tmp: Path
  /**
   * Assigned only by diverge or by a test itself; a test that never assigns it makes close fail on
   * the uninitialized lateinit property.
   */
  private lateinit var repo: TestRepo

  @AfterEach
  fun close() = repo.close()

  /** Branch [branch] writes [text] into f.txt, main changes its line b (the repository is left on main). */
  private fun diverge(branch: String, text: String) {
    // The base has three lines, so both branches can touch the middle line b while a and c stay
    // shared.
    repo = TestRepo(tmp).init("f.txt" to "a\nb\nc\n")
    repo.git("checkout", "-q", "-b", branch)
    repo.write("f.txt", text)
    repo.git("commit", "-q", "-am", branch)
    // Returning to main before its own commit makes main the branch that is checked out when the
    // merge or rebase starts.
    repo.git("checkout", "-q", "main")
    repo.write("f.txt", "a\nB-main\nc\n")
    repo.git("commit", "-q", "-am", "main")
  }

  /** Branch "other" changes line b and adds f, main changes line b: `git merge other` stops on f.txt. */
  private fun merge(): TestRepo {
    diverge("other", "a\nB-other\nc\nf\n")
    // The exit code is not checked; waitFor only blocks until git stops, leaving f.txt unmerged in
    // the working tree and index.
    ProcessBuilder("git", "merge", "other").directory(repo.dir.toFile()).start().waitFor()
    // Loading happens after git has stopped, so the plugin starts from the conflicted state.
    return repo.load()
  }

  /** The row of f.txt in the expanded "Resolve conflicts" section, clicked. */
  private suspend fun clickConflictRow(): UiNode {
    // The section is the parent of the "Resolve conflicts" item, and the lambda yields null until
    // that item is rendered.
    val section = repo.awaitNode("Git") { it.node("changedItem", "Resolve conflicts")?.parent }
    // It is clicked only when its expanded prop is not true, so a section that is already open is
    // left alone.
    if (section.props["expanded"] != true) section.click()
    repo.awaitNode("Git") { it.node("treeItem", "f.txt") }.click()
    // The row is returned only once it reports checked, that is, once the click has selected it.
    return repo.awaitNode("Git") { it.node("treeItem", "f.txt")?.takeIf { row -> row.checked == true } }
  }

  /** The editors of the three-way view of f.txt (ours, result, theirs), once it shows [result]. */
  private suspend fun editors(result: String? = null, accept: (List<UiNode>) -> Boolean = { true }): List<UiNode> = repo.awaitNode("git.changes.diff") { view ->
    val editors = ArrayList<UiNode>()
    // Collects every editor node in walk order; the callers treat index 0 as ours, 1 as the result
    // and 2 as theirs.
    view.walk({ n, _ -> if (n.kind == "editor") editors.add(n) })
    // Null keeps the wait going until there are exactly three editors, the result text matches
    // when one is given, and accept holds.
    editors.takeIf { it.size == 3 && (result == null || it[1].text == result) && accept(it) }
  }

  /**
   * Waits for the first conflict diff entity, whose result editor and resolved fragments the tests
   * read directly.
   */
  private suspend fun conflictDiff(): GitConflictDiffEntity = repo.awaitValue { GitConflictDiffEntity.all().firstOrNull() }

  @Test
  fun `a conflicted file opens in the three-way view, its chunks are accepted and the file is marked resolved`(): Unit = runBlocking {
    merge()
    clickConflictRow()
    val (ours, _, theirs) = editors()
    // Ours is main's version with B-main, and theirs is other's version with B-other and the extra
    // line f.
    assertEquals("a\nB-main\nc\n" to "a\nB-other\nc\nf\n", ours.text to theirs.text)
    // ours and theirs are labelled by the merge: the head branch and the merged branch
    repo.awaitNode("git.changes.diff") { it.node("button", "'main'")?.takeIf { _ -> it.node("button", "'other'") != null } }

    // The first applyLeft button of ours takes B-main into the result for the conflicting line.
    ours.node("button", "icons.vcs.applyLeft")!!.click()
    // once the conflict is resolved, theirs offers only its own chunk
    editors("a\nB-main\nc\n") { (_, _, theirs) -> theirs.children.count { it.text == "icons.vcs.applyRight" } == 1 }[2]
      .node("button", "icons.vcs.applyRight")!!.click()
    // The result now holds ours' line plus theirs' appended f, which did not conflict.
    editors("a\nB-main\nc\nf\n")
    repo.awaitNode("git.changes.diff") { it.node("popup")?.node("button", "Mark as Resolved") }.click()
    // "M  f.txt" means the index holds the change and the working tree matches it, so the file is
    // staged and no longer unmerged.
    repo.awaitValue { repo.git("status", "--porcelain").takeIf { it == "M  f.txt\n" } }
    assertEquals("a\nB-main\nc\nf\n", Files.readString(repo.dir.resolve("f.txt")))
  }

  @Test
  fun `undoing an accepted chunk restores the result and the chunk's accept button`(): Unit = runBlocking {
    merge()
    clickConflictRow()
    // The first applyRight of theirs takes B-other for the conflicting chunk, leaving f unapplied.
    editors()[2].node("button", "icons.vcs.applyRight")!!.click()
    editors("a\nB-other\nc\n")
    val conflictDiff = conflictDiff()
    // Undo runs inside a change on the result editor, and the test then waits for the entity to
    // drop its resolved fragments.
    change { undo(conflictDiff.resultEditor.editor) }
    repo.awaitValue { conflictDiff.resolvedFragments.takeIf { it.isEmpty() } }
    // the result is the base again, and both chunks can be accepted again
    editors("a\nb\nc\n") { (ours, _, theirs) ->
      ours.children.count { it.text == "icons.vcs.applyLeft" } == 1 && theirs.children.count { it.text == "icons.vcs.applyRight" } == 2
    }
  }

  @Test
  fun `the row's Mark as Resolved stages the file and Continue Merge commits the merge`(): Unit = runBlocking {
    merge()
    // The resolved text is written straight to disk, without using the three-way view.
    repo.write("f.txt", "a\nB\nc\nf\n")
    clickConflictRow().node("button", "Mark as Resolved")!!.click()
    repo.awaitValue { repo.git("status", "--porcelain").takeIf { it == "M  f.txt\n" } }
    // Continue Merge is awaited until enabled, which happens only once no file is left unmerged.
    repo.awaitNode("Git") { it.node("button", "Continue Merge")?.takeIf { b -> b.enabled } }.click()
    // %P prints the parents of HEAD, and a merge commit has two, so the wait ends once the merge
    // is committed.
    repo.awaitValue { repo.git("log", "-1", "--format=%P").takeIf { it.trim().split(" ").size == 2 } }
    assertEquals("", repo.git("status", "--porcelain"))
    assertEquals("a\nB\nc\nf\n", repo.git("show", "HEAD:f.txt"))
  }

  @Test
  fun `Accept All from theirs takes their text and marks the file resolved`(): Unit = runBlocking {
    merge()
    clickConflictRow()
    // Waiting for the three editors makes sure the view, and with it its menu, is shown before the
    // menu item is looked up.
    editors()
    repo.awaitNode("git.changes.diff") { it.node("menuItem", "Accept All from 'other'") }.click()
    repo.awaitValue { repo.git("status", "--porcelain").takeIf { it == "M  f.txt\n" } }
    assertEquals("a\nB-other\nc\nf\n", Files.readString(repo.dir.resolve("f.txt")))
  }

  @Test
  fun `Accept Non-Conflicting Changes takes only that side's own chunks and moves to the conflict left`(): Unit = runBlocking {
    merge()
    clickConflictRow()
    editors()
    // ours changed only the conflicting line: nothing of ours can be taken without a conflict
    repo.awaitNode("git.changes.diff") { it.node("menuItem", "Accept Non-Conflicting Changes from 'main'")?.takeIf { item -> !item.enabled } }
    // Other's only chunk outside the conflict is the appended f, so only that chunk is taken.
    repo.awaitNode("git.changes.diff") { it.node("menuItem", "Accept Non-Conflicting Changes from 'other'") }.click()
    // The result gains f but keeps base line b, and the wait also requires the result editor to
    // have focus.
    editors("a\nb\nc\nf\n") { it[1].props["focused"] == true }
    val conflictDiff = conflictDiff()
    // Offset 2 is just after "a\n", the start of line b, which is the conflict still left.
    assertEquals(2L, conflictDiff.resultEditor.editor.layout?.caretOffset)
    // UU shows that git still counts f.txt as unmerged, because only non-conflicting changes were
    // taken.
    assertEquals("UU f.txt\n", repo.git("status", "--porcelain"))
  }

  @Test
  fun `a file added on both branches has an empty base, and its chunk is taken from ours`(): Unit = runBlocking {
    // g.txt gives main a first commit, so f.txt can be added separately on each branch, with no
    // common base version.
    repo = TestRepo(tmp).init("g.txt" to "g\n")
    repo.git("checkout", "-q", "-b", "other")
    repo.write("f.txt", "x\nz\n")
    repo.git("add", "f.txt")
    repo.git("commit", "-q", "-m", "other")
    repo.git("checkout", "-q", "main")
    repo.write("f.txt", "x\ny\n")
    repo.git("add", "f.txt")
    repo.git("commit", "-q", "-m", "main")
    ProcessBuilder("git", "merge", "other").directory(repo.dir.toFile()).start().waitFor()
    repo.load()
    clickConflictRow()
    val (ours, result, theirs) = editors()
    // The result starts empty because there is no base text.
    assertEquals(listOf("x\ny\n", "", "x\nz\n"), listOf(ours.text, result.text, theirs.text))
    ours.node("button", "icons.vcs.applyLeft")!!.click()
    // Taking ours' single chunk fills the empty result with ours' whole text.
    editors("x\ny\n")
  }

  @Test
  fun `a stopped rebase is labelled by its branches and continued once its file is resolved`(): Unit = runBlocking {
    diverge("feature", "a\nB-feature\nc\n")
    // On feature, `git rebase main` replays feature's commit onto main, and it stops on the
    // conflict in f.txt.
    repo.git("checkout", "-q", "feature")
    ProcessBuilder("git", "rebase", "main").directory(repo.dir.toFile()).start().waitFor()
    repo.load()
    clickConflictRow()
    editors()
    // nothing is continued while the file is in conflict
    repo.awaitNode("Git") { it.node("button", "Continue Rebase")?.takeIf { b -> !b.enabled } }
    // In the stopped rebase, main is the side already applied and is labelled as such, while
    // feature is the side being replayed.
    repo.awaitNode("git.changes.diff") { it.node("button", "'main'") }
    repo.awaitNode("git.changes.diff") { it.node("menuItem", "Accept All from 'feature' And Mark As Resolved") }.click()
    repo.awaitNode("Git") { it.node("button", "Continue Rebase")?.takeIf { b -> b.enabled } }.click()
    // Commit subjects from HEAD down: the replayed feature commit now sits on main, which sits on
    // init.
    repo.awaitValue { repo.git("log", "--format=%s").takeIf { it == "feature\nmain\ninit\n" } }
    assertEquals("a\nB-feature\nc\n", repo.git("show", "HEAD:f.txt"))
  }
}
