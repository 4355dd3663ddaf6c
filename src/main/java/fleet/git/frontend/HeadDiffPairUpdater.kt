/*
 * Builds a transaction step that syncs a HEAD DiffPair. It deletes the pair when either editor is
 * gone, and otherwise marks it loaded and stores the renderable flag, both editors and the
 * matching diff.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.diff.frontend.DiffEditorEntity

internal class HeadDiffPairUpdater(
  private val workingCopyEditor: DiffEditorEntity?,
  private val headCopyEditor: DiffEditorEntity?,
  private val pair: DiffPair,
  private val pairIsRenderable: Boolean,
) : (ChangeScope) -> Unit {

  override fun invoke(changeScope: ChangeScope) {
    // Drop the pair when one of its editors no longer exists
    if ((workingCopyEditor != null && !workingCopyEditor.exists())
        || (headCopyEditor != null && !headCopyEditor.exists())
    ) {
      changeScope.delete(pair)
    }
    else {
      changeScope[pair, DiffPair.isLoadedAttr] = true
      changeScope[pair, DiffPair.renderableAttr] = pairIsRenderable
      changeScope[pair, DiffPair.headEditorAttr] = headCopyEditor
      changeScope[pair, DiffPair.workingCopyEditorAttr] = workingCopyEditor
      // The diff is null unless both editors are set and a HEAD diff of the working document has
      // the head document as its old side.
      changeScope[pair, DiffPair.diffAttr] = workingCopyEditor
        ?.let { working ->
          headCopyEditor?.let { head ->
            val matching = lookupDocumentDiff(working.document, DiffType.HEAD)
              .filter { it.headDiff.oldDocument == head.document }
            // Two or more matches throw IllegalArgumentException.
            require(matching.size <= 1) {
              "Collection contains more than one matching element: ${matching[0]}, ${matching[1]}"
            }
            matching.singleOrNull()
          }
        }
    }
  }
}
