/*
 * Opens the changes diff tab through navigate, renders its view and finds nodes by kind and text.
 * Clicks on checkboxes and buttons change the index or the working copy, and each test waits until
 * git output or a fresh render matches. Each file starts from ten numbered lines committed in a
 * temporary repository, then gets edits in the working tree, and sometimes in the index, before
 * the plugin runs.
 */
package fleet.git.frontend

import fleet.frontend.navigation.navigate
import fleet.kernel.change
import noria.UiNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The changes diff tab shows each changed file as a patch, and stages files and hunks. */
class DiffTabTest {
  @TempDir
  lateinit var tmp: Path

  private val lines = (1..10).joinToString("") { "line $it\n" }

  /**
   * Collects each node reached by walk whose kind matches and, when text is not null, whose text
   * matches exactly.
   */
  private fun UiNode.find(kind: String, text: String? = null): List<UiNode> = buildList {
    walk({ node, _ -> if (node.kind == kind && (text == null || node.text == text)) add(node) })
  }

  /**
   * Navigates with a.txt expanded; the !! fails the test if navigation yields no view.
   */
  private suspend fun TestRepo.diffTab(): noria.View =
    navigate(gitChangesDiffTabViewType, GitChangesDiffTabLocation(Expand.Items(listOf(address("a.txt")))))!!.view

  @Test
  fun `the diff tab shows the changed files as patches, a blank line added as an empty diff, the focused one's file in its status bar`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 5\n", "line 5\n\n").replace("line 8\n", "line 8\nnew\n"))
    repo.write("b.txt", "b\n")
    repo.withPlugin { _ ->
      val view = repo.diffTab()
      // Waits for two right sides, one for a.txt and one for untracked b.txt, and the counter "0/2
      // files", since nothing is staged.
      val root = awaitValue { view.render().takeIf { r -> r.find("side", "right").size == 2 && r.find("text", "0/2 files").isNotEmpty() } }
      val right = root.find("side", "right")
      assertEquals(listOf("MODIFIED 2+1", "EMPTY 6+1", "ADDED 10+1"), right[0].find("fragment").map { it.text })
      // The added blank line appears as a line with empty text.
      assertEquals(listOf("line two", "", "new", "b"), right.flatMap { it.find("line") }.map { it.text })
      assertEquals(listOf("EmptyDiffInterline"), right[0].find("interline").map { it.text })
      // Clicking the second delta focuses b.txt, and the test waits until the navigation bar shows
      // b.txt's address.
      root.find("delta")[1].click()
      awaitValue { view.render().find("navigationBar", repo.address("b.txt").toString()).firstOrNull() }
    }
  }

  @Test
  fun `a hunk's checkbox stages that hunk only, the header checkbox every file, a plaque's one its file`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 8\n", "line 8\nnew\n"))
    repo.write("b.txt", "b\n")
    repo.withPlugin { _ ->
      val view = repo.diffTab()
      fun hunkCheckbox(root: UiNode) = root.find("delta").first().find("fragment", "ADDED 9+1").singleOrNull()?.find("checkbox")?.singleOrNull()
      awaitValue { hunkCheckbox(view.render()) }!!.click()
      awaitValue { repo.git("diff", "--cached").takeIf { it.contains("+new") } }
      // Of the -U0 diff's +/- lines, drop(2) removes the ---/+++ file headers, leaving only +new,
      // so the "line two" hunk stays unstaged.
      assertEquals("+new", repo.git("diff", "--cached", "-U0").lines().filter { it.startsWith("+") || it.startsWith("-") }.drop(2).single())
      awaitValue { hunkCheckbox(view.render())?.takeIf { it.value == "Checked" } }

      // a.txt now has staged content and b.txt does not, so one of two files counts as staged.
      awaitValue { view.render().find("text", "1/2 files").firstOrNull() }
      // The first checkbox in the render is the header one, which stages every file.
      view.render().find("checkbox").first().click()
      awaitValue { repo.git("status", "--porcelain").takeIf { it == "M  a.txt\nA  b.txt\n" } }
      assertEquals("2/2 files", awaitValue { view.render().find("text", "2/2 files").firstOrNull() }.text)
      // the plaque checkbox of b.txt unstages that file only
      awaitValue { view.render().find("delta")[1].find("checkbox").first().takeIf { it.value == "Checked" } }!!.click()
      awaitValue { repo.git("status", "--porcelain").takeIf { it == "M  a.txt\n?? b.txt\n" } }
    }
  }

  @Test
  fun `the apply-left arrow reverts a hunk and Save File writes the file`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 8\n", "line 8\nnew\n"))
    repo.withPlugin { _ ->
      val view = repo.diffTab()
      fun left(root: UiNode) = root.find("side", "left").singleOrNull()
      awaitValue { left(view.render())?.find("fragment", "MODIFIED 2+1")?.singleOrNull() }!!.find("button").single().click()
      // Once the revert is applied, the left side lists only the fragment facing the inserted
      // "new".
      awaitValue { left(view.render())?.takeIf { it.find("fragment").map { f -> f.text } == listOf("ADDED 9+0") } }
      left(view.render())!!.find("button", "Save File").single().click()
      // The -U0 diff of the working tree stops mentioning "line two" only after Save File has
      // written the document to disk.
      awaitValue { repo.git("diff", "-U0").takeIf { !it.contains("line two") } }
      assertEquals(listOf("+new"), repo.git("diff", "-U0").lines().filter { it.startsWith("+") || it.startsWith("-") }.drop(2))
    }
  }

  @Test
  fun `when amending, the files of the last commit show their changes against its parent`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n"))
    // The working tree is clean after this commit, so only amend mode can show the change.
    repo.git("commit", "-q", "-am", "second")
    repo.withPlugin { _ ->
      val settings = awaitValue { ChangesViewSettingsEntity.singleOrNull() }
      change { settings[ChangesViewSettingsEntity.commitSettingsAttr] = CommitSettings(amend = true) }
      val view = repo.diffTab()
      val patch = awaitValue { view.render().find("patch").singleOrNull()?.takeIf { it.find("fragment").isNotEmpty() } }
      assertEquals(listOf("line 2", "line two"), patch.find("line").map { it.text })
    }
  }

  @Test
  fun `hunk checkboxes stage a deletion next to a staged hunk, unstage a staged hunk and add a new file`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n"))
    repo.git("add", "a.txt")
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 5\n", "").replace("line 8\n", "line 8\nnew\n"))
    repo.write("c.txt", "c\n")
    repo.withPlugin { _ ->
      val view = repo.diffTab()
      // The index's -U0 +/- lines without the two file headers.
      fun staged() = repo.git("diff", "--cached", "-U0").lines().filter { it.startsWith("+") || it.startsWith("-") }.drop(2)
      // An empty list, rather than an error, while the delta is not rendered yet, so awaitValue
      // keeps waiting.
      fun checkboxes(delta: Int) = view.render().find("side", "right").getOrNull(delta)?.find("checkbox").orEmpty()
      // clicks hunk [index] of [delta] once its hunks show [states] (the index read again after each click)
      suspend fun click(delta: Int, index: Int, states: List<String>) =
        awaitValue { checkboxes(delta).takeIf { c -> c.map { it.value } == states && c.all { it.enabled } } }[index].click()
      click(0, 1, listOf("Checked", "Unchecked", "Unchecked"))
      awaitValue { staged().takeIf { it == listOf("-line 2", "+line two", "-line 5") } }
      // Clicking the checked "line two" hunk unstages it and leaves only the deletion staged.
      click(0, 0, listOf("Checked", "Checked", "Unchecked"))
      awaitValue { staged().takeIf { it == listOf("-line 5") } }
      // the hunk of a file git does not track yet adds the file to the index
      click(1, 0, listOf("Unchecked"))
      awaitValue { repo.git("status", "--porcelain", "c.txt").takeIf { it == "A  c.txt\n" } }
    }
  }
}
