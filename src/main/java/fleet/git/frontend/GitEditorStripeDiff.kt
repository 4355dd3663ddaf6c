/*
 * Registers an editor stripe provider that reads the document's HEAD Git diff and keeps the
 * changed right-side fragments as stripes; it yields null when there is no HEAD diff.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragmentType
import fleet.frontend.ui.editor.editorStripeDiff
import fleet.kernel.plugins.ContributionScope
import fleet.util.singleOrNullOrThrow

fun ContributionScope.registerEditorStripeDiff() {
    editorStripeDiff { editorEntity ->
        lookupDocumentDiff(editorEntity.document, DiffType.HEAD).singleOrNullOrThrow()?.let { gitDocumentDiff ->
            gitDocumentDiff.headDiff.diff.rightSide(gitDocumentDiff.headDiff.document.text)
                .filter { it.type != DiffFragmentType.UNCHANGED }.map(FragmentToStripe).toList()
        }
    }
}
