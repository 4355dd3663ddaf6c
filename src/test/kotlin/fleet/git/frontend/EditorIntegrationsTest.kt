/*
 * Loads a repository whose files differ from HEAD in different ways, then checks three host
 * features against those changes: the VCS status of each file, the scrollbar stripe of an open
 * editor, and trimming that touches only modified lines.
 */
package fleet.git.frontend

import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.frontend.VcsStatus
import fleet.frontend.VcsStatusProviderEntity
import fleet.frontend.ui.editor.EditorStripeDiff
import fleet.kernel.change
import fleet.plugins.misc.frontend.editor.actions.trimTrailingWhitespace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The host's editor integrations: file statuses, scrollbar stripes, trimming of modified lines only. */
class EditorIntegrationsTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `statuses, stripes and trimming follow the changes against HEAD`() {
    // Trailing spaces on every line of a.txt show whether trimming spares unchanged lines; c.txt
    // stays unchanged as the null case.
    val repo = TestRepo(tmp, mapOf("a.txt" to "a  \nb  \nc  \n", "c.txt" to "c\n"))
    repo.write("a.txt", "a  \nB  \nc  \n")
    repo.write("b.txt", "new\n")
    repo.withPlugin { _ ->
      fun status(name: String) = VcsStatusProviderEntity.all().firstNotNullOfOrNull { it.provider.status(repo.address(name)) }
      // Waiting for untracked b.txt's status ensures statuses are computed before all three are
      // compared.
      awaitValue { status("b.txt") }
      assertEquals(listOf(VcsStatus.Modified, VcsStatus.Added, null), listOf(status("a.txt"), status("b.txt"), status("c.txt")))

      val editor = loadWorkingCopyEditor(repo.address("a.txt"))!!
      val stripe = awaitValue { EditorStripeDiff.stripesOf(editor).singleOrNull() }
      assertEquals(Triple(1L, 1, ThemeKeys.gitDiffBackgroundModifiedInactive), Triple(stripe.startLine, stripe.lineCount, stripe.colorKey))

      change { trimTrailingWhitespace(editor.document) }
      // Only the modified line loses its trailing spaces; lines a and c keep theirs.
      assertEquals("a  \nB\nc  \n", editor.document.text.toString())
    }
  }
}
