/*
 * Mirrors nextChangeAction for the previous change: it does the same HEAD diff lookup and
 * non-empty check, but passes false as selectNextChange's last argument.
 */
package fleet.git.frontend

import fleet.diff.frontend.selectNextChange
import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.withEntities
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

val previousChangeAction: ActionBuilder.() -> Presenter = {
    tags(GIT_ACTION_TAG)
    val editorEntity = required(FleetDataKeys.lastEditorEntity)
    dynamic {
        // The safe calls leave diff null when the lookup returns nothing or the result has no
        // headDiff.
        val diff = lookupDocumentDiff(editorEntity.value.document, DiffType.HEAD).singleOrNullOrThrow()?.headDiff
        if (diff != null && diff.diff?.isEmpty() == false) {

            callback {
                // Launched on coroutineScope, so the callback returns without waiting for the
                // selection to finish.
                coroutineScope.launch {
                    withEntities(editorEntity.value) {
                        selectNextChange(
                            diff,
                            editorEntity.value,
                            false
                        )
                    }
                }
            }
        }
    }
}
