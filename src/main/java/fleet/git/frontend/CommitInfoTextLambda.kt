/*
 * Renders a commit's info as one multiline themed text, using the current theme and density from
 * the Noria context. commitInfoText builds the annotated string from the commit, theme, metadata
 * and a gap id. Wherever that id is referenced as inline content, a placeholder is laid out and
 * filled by InlineContentSpacer.
 */
package fleet.git.frontend

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.git.protocol.VcsCommitMeta
import noria.NoriaContext
import noria.impl.Runtime
import noria.model.Theme

internal class CommitInfoTextLambda(
    private val commit: GitCommitEntity,
    private val meta: VcsCommitMeta
) : Function1<NoriaContext, Unit> {
    override fun invoke(selectionContainer: NoriaContext) {
        val theme = selectionContainer.getCurrent<Theme>(LocalTheme)
        val density = selectionContainer.getCurrent<Density>(LocalDensity)
        // Id of the inline spacer placed into the commit info text
        val gapId = "[gap]"

        val inlineContent = mapOf(
            gapId to InlineTextContent(
                placeholder = Placeholder(
                    width = with(density) { 12.dp.toSp() },
                    height = 1.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.AboveBaseline
                ),
                children = Runtime.closure(arrayOf<Any?>(), InlineContentSpacer)
            )
        )

        val text = selectionContainer.buildThemedAnnotatedString {
            // The gapId passed here must be the same key used in inlineContent, or the spacer
            // placeholder has no content to show.
            commitInfoText(commit, theme, gapId, meta)
        }
        selectionContainer.UiText(
            text = text,
            style = TextStyleKeys.defaultMultiline,
            paragraphStyle = NoriaParagraphStyle.multiline,
            inlineContent = inlineContent
        )
    }
}
