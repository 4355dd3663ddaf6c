/*
 * Fills the gap placeholder in commit info text with an empty 12 dp wide spacer and ignores the
 * string argument.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext

internal object InlineContentSpacer : Function2<NoriaContext, String, Unit> {
    override fun invoke(context: NoriaContext, it: String) {
        // This width matches the 12 dp placeholder width set in CommitInfoTextLambda.
        context.Spacer(modifier = Modifier.width(12.dp))
    }
}
