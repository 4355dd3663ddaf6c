package fleet.git.frontend

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.common.document.editDocument
import fleet.compose.foundation.focusDataKey
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.editor.EditorGutter
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.kernel.change
import noria.UiNode
import noria.View
import noria.model.ActionContext
import noria.model.ActionRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The Git Blame action shows who last changed each line in the editor's gutter; a line's blame opens its commit. */
class BlameTest {
  @TempDir
  lateinit var tmp: Path

  /** The texts of each gutter line's blame label and tooltip, by line number. */
  private fun blameTexts(root: UiNode): Map<Int, List<String>> = buildMap {
    root.walk({ node, _ ->
      if (node.kind == "gutterLine") {
        val texts = ArrayList<String>()
        node.walk({ n, _ -> if (n.kind == "text") texts.add(n.text!!) })
        put(node.text!!.toInt(), texts)
      }
    })
  }

  @Test
  fun `Git Blame shows each line's date and author and its tooltip the commit, a click opens the commit and Close Git Blame ends it`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to "a\nb\nc\n"))
    repo.git("commit", "-q", "--amend", "--no-edit", "--date=2024-01-02T10:00:00")
    repo.write("a.txt", "a\nB\nc\n")
    repo.git("-c", "user.name=Bob", "-c", "user.email=bob@example.org", "commit", "-q", "-a", "-m", "second\n\nbody")
    val first = repo.git("rev-parse", "HEAD~1").trim()
    val second = repo.git("rev-parse", "HEAD").trim()
    val date = { rev: String -> repo.git("log", "-1", "--format=%ad", "--date=short", rev).trim() }
    repo.withPlugin { pluginScope ->
      val editor = loadWorkingCopyEditor(repo.address("a.txt"))!!
      val context = ActionContext.EMPTY.put(FleetDataKeys.lastEditorEntity, editor)
      val view = View("editor", context) { EditorGutter(editor, pluginScope) }
      // The repository must be known before Git Blame is run on its file.
      awaitValue { RepositoryEntity.all().singleOrNull() }
      assertTrue(ActionRegistry.perform(context, "git.blame"))
      // per line: date and author in the gutter, then the tooltip's author and email, time (left out) and summary
      val texts = awaitValue { blameTexts(view.render()).takeIf { it[2]?.firstOrNull() == date(second) } }
      // Index 3 is the tooltip's time, left out because it depends on the clock and the time zone.
      assertEquals(listOf(date(first), "T", "T t@example.org", "init"), texts[1]!!.filterIndexed { i, _ -> i != 3 })
      assertEquals(listOf(date(second), "Bob", "Bob bob@example.org", "second"), texts[2]!!.filterIndexed { i, _ -> i != 3 })
      // the most recent commit is the hottest
      val blame = GitBlameEntity.of(editor.document)!!
      // Heat 0 is the newest commit; older commits get higher numbers.
      assertEquals(mapOf(Oid(second) to 0, Oid(first) to 1), blame.heatMap)

      // the blame follows the editor's text: a line typed above shifts the others
      change { editDocument(editor.document, Operation.replace(0, "", "new\n")) }
      awaitValue { blameTexts(view.render()).takeIf { it[3].orEmpty().firstOrNull() == date(second) } }
      // The inserted line has no commit yet; index 1 is where a blamed line shows its author.
      assertEquals("Not Committed Yet", blameTexts(view.render())[1]!![1])

      // a click on the blame of line 3 (was 2) opens the history tab and the commit tab of its commit
      view.render().controls().first { it.kind == "row" && it.parent?.text == "3" }.click()
      awaitValue { GitRevisionDiffTabEntity.all().firstOrNull { it.target == GitDiffTarget.Commit(Oid(second)) } }
      assertEquals(GitRef.Commit(Oid(second)), GitHistoryTabEntity.all().single().list.commitHint)

      // Close Git Blame from the line's context menu
      view.render().controls().first { it.kind == "contextMenu" }.click()
      view.render().controls().first { it.text == "Close Git Blame" }.click()
      // Git Blame is closed once no gutter line has any text left.
      awaitValue { blameTexts(view.render()).takeIf { it.values.all { t -> t.isEmpty() } } }
    }
  }

  @Test
  fun `Git Blame in a commit tab blames the file at the revision its editor shows`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to "a\nb\nc\n"))
    val first = repo.git("rev-parse", "HEAD").trim()
    repo.write("a.txt", "a\nB\nc\n")
    repo.git("commit", "-q", "-a", "-m", "second")
    val second = repo.git("rev-parse", "HEAD").trim()
    repo.write("a.txt", "a\nB\nC\n")
    repo.git("commit", "-q", "-a", "-m", "third")
    repo.withPlugin { _ ->
      awaitValue { RepositoryEntity.all().singleOrNull() }
      val worktree = FileAddress.local(repo.dir)
      // The tab shows the third commit, HEAD, and expands only a.txt.
      val location = GitRevisionDiffTabLocation("third", "third", worktree, worktree, GitDiffTarget.Commit(Oid(repo.git("rev-parse", "HEAD").trim())),
                                                Expand.Items(listOf(repo.address("a.txt"))))
      val view = navigate(gitRevisionDiffTabViewType, location)!!.view
      // the left side shows the file at the parent commit: the tab makes its editor blameable and names it in its focus data
      val left = awaitValue { view.render(); GitRevisionChanges.all().firstNotNullOfOrNull { it.contents[repo.address("a.txt")]?.first } }
      val blameable = getOrCreateBlameableEditor(RepositoryEntity.all().single(), left.editor, left.revision!!)!!
      val context = ActionContext.EMPTY.put(focusDataKey(CurrentCommitFocusData::class), CurrentCommitFocusData(blameable))
      assertTrue(ActionRegistry.perform(context, "git.blame"))
      val blame = awaitValue { GitBlameEntity.of(blameable.editor.document)?.blame }
      assertEquals(listOf(first, second, first), blame.asIterable().map { (it.data as BlameChunk).commit.oid })
    }
  }
}
