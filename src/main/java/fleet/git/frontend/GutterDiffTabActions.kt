package fleet.git.frontend

import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate

/**
 * Opens the git diff tab with the anchor document's file expanded, or brings forward the open one.
 * The tab shows whole files, so [line] (the line clicked in the gutter) gives it no position.
 */
suspend fun openOrReuseCurrentDiffTab(anchor: DocumentEntity, line: Int?) {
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
 * Receiver of [takeFirstDocumentChange].
 */
class DocumentChangeScope {
  /**
   * Puts lines [from] until [to] of the selection's text back into the document in place of the
   * change there; [verb] ("to HEAD", "from index") names the edit.
   */
  fun revert(selection: Selection, from: Int, to: Int, verb: String): Unit =
    TODO("reverting a change from the gutter is not written yet")
}

/**
 * Runs [block] as the next change of the document the gutter belongs to.
 */
suspend fun takeFirstDocumentChange(block: suspend DocumentChangeScope.() -> Unit) {
  DocumentChangeScope().block()
}
