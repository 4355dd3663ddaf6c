/*
 * Draws a changes tree view for the held ChangesTreeModel, passing an empty list as the view's
 * second argument.
 */
package fleet.git.frontend

import fleet.diff.frontend.ChangesTreeModel
import fleet.diff.frontend.changesTreeView
import noria.NoriaContext

internal class CommitDeltasViewLambda(
    private val commitFilesModel: ChangesTreeModel
) : Function1<NoriaContext, Unit> {
    override fun invoke(context: NoriaContext) {
        context.changesTreeView(
            commitFilesModel,
            emptyList()
        )
    }
}
