/*
 * Shows the commit subject with a chevron button placed inside the text, then the body below it
 * only while `expanded` is true. The flag picks the chevron direction and whether the body
 * appears, and `expandedState` is passed through to the button's click handler.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.components.inlineContentElement
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys
import fleet.git.protocol.VcsCommitMeta

import noria.NoriaContext
import noria.StateCell

class CommitInfoColumnBody(private val expanded: Boolean, private val expandedState: StateCell<Boolean>, private val meta: VcsCommitMeta) : (ColumnScope) -> Unit {

  override fun invoke(columnScope: ColumnScope) {
    // The cast throws ClassCastException if the scope passed in does not also implement
    // NoriaContext.
    val context = columnScope as NoriaContext
    // Tag that places the expand/collapse button inline within the commit subject text
    val iconButtonTagId = "[iconButtonTag]"
    val icon = if (expanded) IconKeys.chevronUp else IconKeys.chevronDown
    // This map key and the id given to CommitInfoTextBuilder must stay the same string, or the
    // button has no place in the text.
    val inlineContent = mapOf(context.inlineContentElement(iconButtonTagId, content = CommitInfoExpandIcon(icon, expandedState, expanded)))

    context.UiText(context.buildThemedAnnotatedString(CommitInfoTextBuilder(meta, iconButtonTagId)),
           inlineContent = inlineContent,
           style = TextStyleKeys.defaultSemiBold,
           paragraphStyle = NoriaParagraphStyle.multiline)

    if (expanded) {
      context.Spacer(Modifier.height(8.dp))
      // trimEnd removes trailing spaces and newlines so no blank lines trail the paragraph, e.g.
      // "Fix bug\n\n" is shown as "Fix bug".
      context.UiText(meta.body.trimEnd(),
             style = TextStyleKeys.defaultMultiline,
             paragraphStyle = NoriaParagraphStyle.multiline)
    }
  }
}
