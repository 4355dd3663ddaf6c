/*
 * Builds the action that moves to the next change between the last editor's document and HEAD. It
 * attaches a callback only when a non-empty HEAD diff exists, and that callback calls
 * selectNextChange in a launched coroutine with true as its last argument.
 */
package fleet.git.frontend

import fleet.diff.frontend.selectNextChange
import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.withEntities
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

val nextChangeAction: ActionBuilder.() -> Presenter = {
    tags(GIT_ACTION_TAG)
    val editorEntity = required(FleetDataKeys.lastEditorEntity)
    dynamic {
        val diff = lookupDocumentDiff(editorEntity.value.document, DiffType.HEAD).singleOrNullOrThrow()?.headDiff
        // A null inner diff makes this comparison false, just as an empty one does, so in either
        // case no callback is set.
        if (diff != null && diff.diff?.isEmpty() == false) {

            callback {
                coroutineScope.launch {
                    withEntities(editorEntity.value) {
                        selectNextChange(
                            diff,
                            editorEntity.value,
                            true
                        )
                    }
                }
            }
        }
    }
}
