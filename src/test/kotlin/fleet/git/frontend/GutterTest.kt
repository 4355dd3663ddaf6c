package fleet.git.frontend

import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.layout
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.editor.EditorGutter
import noria.View
import noria.model.ActionContext
import noria.model.ActionRegistry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** An open editor's gutter marks the lines changed against HEAD; a click on a marker reverts its change. */
class GutterTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `the gutter marks modified, added and deleted lines, and a click on a marker reverts the change`() {
    val lines = (1..10).joinToString("") { "line $it\n" }
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 5\n", "").replace("line 8\n", "line 8\nnew\nnew 2\n"))
    // At -U0 the three changes stay as three separate hunks.
    assertEquals(3, repo.git("diff", "-U0").lines().count { it.startsWith("@@") })
    repo.withPlugin { pluginScope ->
      val editor = loadWorkingCopyEditor(repo.address("a.txt"))!!
      // The gutter is rendered on its own inside a View.
      val view = View("editor") { EditorGutter(editor, pluginScope) }
      // line 2 is modified, lines 8 and 9 added; "line 5" was deleted between lines 4 and 5
      awaitValue { markedLines(view.render()).takeIf { it == listOf(2, 4, 5, 8, 9) } }
      assertEquals(listOf(2, 4, 5, 8, 9), markedLines(view.render()))

      // a click on the marker of line 2 opens the diff tab and puts HEAD's line back
      view.render().controls().first().click()
      // The click also opens the diff tab.
      awaitValue { ViewEntity.all().firstOrNull { it.viewTypeId == gitChangesDiffTabViewType.id } }
      awaitValue { editor.document.text.toString().takeIf { it.startsWith("line 1\nline 2\nline 3\n") } }
      awaitValue { markedLines(view.render()).takeIf { it == listOf(4, 5, 8, 9) } }

      // a click beside the deleted line puts it back
      view.render().controls().first().click()
      awaitValue { editor.document.text.toString().takeIf { it.startsWith("line 1\nline 2\nline 3\nline 4\nline 5\nline 6\n") } }
      awaitValue { markedLines(view.render()).takeIf { it == listOf(9, 10) } }

      // a click on the second line of the insertion reverts the whole insertion
      view.render().controls().last().click()
      // With every change reverted, the file equals HEAD.
      awaitValue { editor.document.text.toString().takeIf { it == lines } }
    }
  }

  @Test
  fun `next and previous change move the caret between the changes against HEAD`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to "a\nb\nc\nd\n"))
    // b and d changed; they start at offsets 2 ("a\n") and 6 ("a\nB\nc\n").
    repo.write("a.txt", "a\nB\nc\nD\n")
    repo.withPlugin { _ ->
      val editor = loadWorkingCopyEditor(repo.address("a.txt"))!!
      val context = ActionContext.EMPTY.put(FleetDataKeys.lastEditorEntity, editor)
      // The actions need the diff against HEAD, so they wait for it first.
      awaitValue { docVsHeadDiffFor(editor) }
      suspend fun step(id: String, offset: Long) {
        assertTrue(ActionRegistry.perform(context, id))
        awaitValue { editor.layout?.caretOffset?.takeIf { it == offset } }
      }
      step("git.nextChange", 2)
      step("git.nextChange", 6)
      // Next from the last change goes back to the first.
      step("git.nextChange", 2)
      // Previous from the first change goes to the last.
      step("git.previousChange", 6)
    }
  }
}
