/*
 * Draws a commit's two-line summary in a column: the message on one line in the primary text
 * color, a 2 dp gap, then author name and timestamp in the secondary color.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.git.protocol.VcsCommitMeta
import fleet.git.protocol.message
import fleet.git.protocol.timestamp
import kotlin.Unit
import noria.NoriaContext

private class CommitRowContent(
  private val meta: VcsCommitMeta,
  private val colors: ItemCellColors,
) : NoriaFunction1<ColumnScope, Unit> {
  override fun NoriaContext.invoke(column: ColumnScope) {
    // Newlines become spaces, so a message "Fix\nTests" shows as "Fix Tests".
    UiText(text = meta.message.replace('\n', ' '), color = colors.text)
    Spacer(Modifier.height(2.dp))
    UiText(text = "${meta.author.name}, ${meta.timestamp}", color = colors.secondaryText)
  }
}
