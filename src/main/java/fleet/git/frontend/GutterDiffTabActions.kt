package fleet.git.frontend

import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentEntity
import fleet.common.document.editDocument
import fleet.diff.common.DiffFragmentType
import fleet.diff.frontend.DocumentDiff
import fleet.kernel.change
import fleet.common.document.documentFileEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate

/**
 * Opens the git diff tab with the anchor document's file expanded, or brings forward the open one.
 * The tab shows whole files, so [line] (the line clicked in the gutter) gives it no position.
 */
suspend fun openOrReuseCurrentDiffTab(anchor: DocumentEntity, line: Int?) {
  // A document with no file entity opens no tab.
  val address = anchor.documentFileEntity?.fileAddress ?: return
  navigate(gitChangesDiffTabViewType, GitChangesDiffTabLocation(Expand.Items(listOf(address))),
           ShowOpts(reuseExisting = true, asTabIfAlreadyExists = true))
}

/**
 * A text to put back into a document.
 */
class Slice(val text: String)

/**
 * What a revert puts back: the text of [slice].
 */
class Selection(val slice: Slice)

/**
 * Receiver of [takeFirstDocumentChange]: reverts changes of the document of [diff].
 */
class DocumentChangeScope(private val diff: DocumentDiff) {
  /**
   * Puts lines [from] until [to] of the selection's text (the old side of [diff]) back into the document
   * in place of the change there: the changed fragment of [diff] whose old lines hold [from] (a fragment
   * with no old lines, at [from]) gets its old text back. [verb] ("to HEAD", "from index") names the edit.
   */
  suspend fun revert(selection: Selection, from: Int, to: Int, verb: String) {
    // The old text is parsed before the change block starts.
    val oldText = Text.fromString(selection.slice.text)
    change {
      // The diff can be deleted between the call and the change; then the document is left as it
      // is.
      if (!diff.exists()) return@change
      val document = diff.document
      val chunks = diff.diff.chunks
      val id = chunks.indices.firstOrNull { i ->
        val chunk = chunks[i]
        // With leftStart 10 and leftCount 3, from 10 to 12 all match. For an insertion (leftCount
        // 0) at from 10 with to 11, maxOf(0, 1) is 1, so from 10 still matches.
        chunk.type != DiffFragmentType.UNCHANGED && from >= chunk.leftStart && from < chunk.leftStart + maxOf(chunk.leftCount, to - from)
      } ?: return@change
      // The range to replace comes from the right side, the current document, and the replacement
      // comes from the left side, the old text.
      val range = diff.diff.rightFragment(id.toLong(), document.text).editRange
      val replacement = diff.diff.leftFragment(id.toLong(), oldText).fragmentText.toString()
      editDocument(document, Operation.replace(range.start, document.text.substring(range.start, range.end), replacement))
    }
  }
}

/**
 * Runs [block] as the next change of the document of [diff], the one the gutter belongs to.
 */
suspend fun takeFirstDocumentChange(diff: DocumentDiff, block: suspend DocumentChangeScope.() -> Unit) {
  // The block runs at once in the caller's coroutine.
  DocumentChangeScope(diff).block()
}
