/*
 * Wraps the commit info text, rendered by CommitInfoTextLambda for the given commit and metadata,
 * in a selection container so that the text can be selected.
 */
package fleet.git.frontend

import fleet.compose.foundation.text.selection.NoriaSelectionContainer
import fleet.git.protocol.VcsCommitMeta
import noria.NoriaContext
import noria.impl.Runtime

internal class CommitInfoRowBlock(
    private val commit: GitCommitEntity,
    private val meta: VcsCommitMeta
) : Function1<NoriaContext, Unit> {
    override fun invoke(context: NoriaContext) {
        context.NoriaSelectionContainer(
            selectionContainer = Runtime.closure(arrayOf<Any?>(commit, meta), CommitInfoTextLambda(commit, meta))
        )
    }
}
