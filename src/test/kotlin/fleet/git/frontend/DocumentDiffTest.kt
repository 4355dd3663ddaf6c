package fleet.git.frontend

import andel.operation.Operation
import fleet.common.document.editDocument
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.diff.common.DiffFragmentType
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The watchers keep an open file's diffs against HEAD and the index, and the diff pairs of the diff tab. */
class DocumentDiffTest {
  @TempDir
  lateinit var tmp: Path

  private val lines = (1..10).joinToString("") { "line $it\n" }

  @Test
  fun `an open file's diffs follow the index and its edits, and its HEAD pair loads`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n"))
    repo.git("add", "a.txt")
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 8\n", "line 8\nnew\n"))
    val address = repo.address("a.txt")
    repo.withPlugin { _ ->
      val document = loadWorkingCopyEditor(address)!!.document
      // the checkbox state of each changed fragment, by its first line in the working copy
      fun states(): Map<Long, CheckboxState>? {
        val diff = lookupDocumentDiff(document, DiffType.HEAD).singleOrNull() ?: return null
        val status = FileStatusEntity.of(address) ?: return null
        val fragments = diff.headDiff.diff.rightSide(document.text).filter { it.type != DiffFragmentType.UNCHANGED }
        return getStageCheckboxesState(status, diff).let { states -> fragments.associate { it.startLine to states[it.id]!! } }
      }
      suspend fun awaitStates(expected: Map<Long, CheckboxState>) = awaitValue { states()?.takeIf { it == expected } }

      // the index has the first change only
      awaitStates(mapOf(1L to CheckboxState.Checked, 8L to CheckboxState.Unchecked))
      repo.git("add", "a.txt")
      awaitStates(mapOf(1L to CheckboxState.Checked, 8L to CheckboxState.Checked))
      change { editDocument(document, Operation.replace(document.text.toString().indexOf("line 5").toLong(), "line 5", "LINE 5")) }
      awaitStates(mapOf(1L to CheckboxState.Checked, 4L to CheckboxState.Unchecked, 8L to CheckboxState.Checked))

      createDiff(address, GitFileStatus.Modified, emptyList(), DiffType.HEAD)
      val pair = awaitValue { DiffPair.of(address, DiffType.HEAD)?.takeIf { it.isLoaded && it.diff != null } }
      assertEquals(repo.git("show", "HEAD:a.txt"), pair.headEditor!!.document.text.toString())
      assertEquals(document, pair.workingCopyEditor!!.document)
    }
  }
}
