/*
 * Fills a tooltip column with a blame chunk's details as three text lines: name and email joined
 * by a space, then the short timestamp, then the summary. Every line uses the theme's
 * tooltipTextPrimary color.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import fleet.compose.theme.components.UiText
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import noria.NoriaContext
import noria.ReadScope

internal class BlameInfoTooltip(private val chunk: BlameChunk) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    val context = column as NoriaContext
    val readScope = column as ReadScope
    context.UiText(
      chunk.name + " " + chunk.email,
      color = readScope.getTheme()[ThemeKeys.tooltipTextPrimary],
    )
    context.UiText(
      chunk.shortTimestamp,
      color = readScope.getTheme()[ThemeKeys.tooltipTextPrimary],
    )
    // The multiline paragraph style lets the summary wrap instead of staying on a single line.
    context.UiText(
      chunk.summary,
      color = readScope.getTheme()[ThemeKeys.tooltipTextPrimary],
      paragraphStyle = NoriaParagraphStyle.multiline
    )
  }
}
