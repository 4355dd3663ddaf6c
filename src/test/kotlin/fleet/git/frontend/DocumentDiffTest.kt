package fleet.git.frontend

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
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

  /** The checkbox state of each changed fragment of [document], by its first line in the working copy. */
  private fun states(document: DocumentEntity, address: FileAddress): Map<Long, CheckboxState>? {
    // Null when the document has no HEAD diff or more than one.
    val diff = lookupDocumentDiff(document, DiffType.HEAD).singleOrNull() ?: return null
    val status = FileStatusEntity.of(address) ?: return null
    // Fragments are taken on the right side, split against the document's current text, so unsaved
    // edits count.
    val fragments = diff.headDiff.diff.rightSide(document.text).filter { it.type != DiffFragmentType.UNCHANGED }
    // The !! fails the test if a changed fragment has no checkbox state.
    return getStageCheckboxesState(status, diff).let { states -> fragments.associate { it.startLine to states[it.id]!! } }
  }

  @Test
  fun `an open file's diffs follow the index and its edits, and its HEAD pair loads`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line two\n"))
    repo.git("add", "a.txt")
    repo.write("a.txt", lines.replace("line 2\n", "line two\n").replace("line 8\n", "line 8\nnew\n"))
    val address = repo.address("a.txt")
    repo.withPlugin { _ ->
      val document = loadWorkingCopyEditor(address)!!.document
      suspend fun awaitStates(expected: Map<Long, CheckboxState>) = awaitValue { states(document, address)?.takeIf { it == expected } }

      // the index has the first change only
      awaitStates(mapOf(1L to CheckboxState.Checked, 8L to CheckboxState.Unchecked))
      // Staging the whole file makes the second fragment Checked as well.
      repo.git("add", "a.txt")
      awaitStates(mapOf(1L to CheckboxState.Checked, 8L to CheckboxState.Checked))
      change { editDocument(document, Operation.replace(document.text.toString().indexOf("line 5").toLong(), "line 5", "LINE 5")) }
      awaitStates(mapOf(1L to CheckboxState.Checked, 4L to CheckboxState.Unchecked, 8L to CheckboxState.Checked))

      // The HEAD pair is created explicitly and then awaited until it is loaded and has a diff.
      createDiff(address, GitFileStatus.Modified, emptyList(), DiffType.HEAD)
      val pair = awaitValue { DiffPair.of(address, DiffType.HEAD)?.takeIf { it.isLoaded && it.diff != null } }
      assertEquals(repo.git("show", "HEAD:a.txt"), pair.headEditor!!.document.text.toString())
      // The pair reuses the document already open, not a second copy.
      assertEquals(document, pair.workingCopyEditor!!.document)
    }
  }

  @Test
  fun `each fragment's state compares HEAD, the index and the working copy`() {
    val repo = TestRepo(tmp, mapOf("a.txt" to lines))
    repo.write("a.txt", lines.replace("line 2\n", "line 2 in the index\n").replace("line 5\n", ""))
    repo.write("b.txt", "b\n")
    repo.git("add", "a.txt", "b.txt")
    repo.write("a.txt", lines.replace("line 2\n", "line 2 changed again\n").replace("line 5\n", "").replace("line 8\n", "line 8\nnew\n"))
    repo.withPlugin { _ ->
      val a = loadWorkingCopyEditor(repo.address("a.txt"))!!.document
      val b = loadWorkingCopyEditor(repo.address("b.txt"))!!.document
      // partly staged, staged deletion, unstaged addition; a file new to the index is one staged addition
      awaitValue { states(a, repo.address("a.txt"))?.takeIf { it == mapOf(1L to CheckboxState.Partial, 4L to CheckboxState.Checked, 7L to CheckboxState.Unchecked) } }
      awaitValue { states(b, repo.address("b.txt"))?.takeIf { it == mapOf(0L to CheckboxState.Checked) } }
    }
  }
}
