// Stand-in for the host's noria.ui.components.editor package: what an editor view shows (text,
// interlines, gutter widgets, markup, meta data), its model, and gutter/interline constants.
package noria.ui.components.editor

import andel.intervals.Intervals
import andel.intervals.IntervalsQuery
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.text.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.StateCell
import noria.model.components.editor.MarkupData
import java.util.concurrent.atomic.AtomicLong

/** What an editor view renders; [linesLayout] is the layout of its lines (heights of lines and interlines). */
data class EditorData(
  val text: Text = Text.fromString(""),
  val interlines: IntervalsQuery<Long, Interline> = Intervals.droppingCollapsed<Long, Interline>().empty(),
  val gutterWidgets: IntervalsQuery<Long, GutterWidget> = Intervals.droppingCollapsed<Long, GutterWidget>().empty(),
  val markup: IntervalsQuery<Long, MarkupData> = Intervals.droppingCollapsed<Long, MarkupData>().empty(),
  val linesLayout: Any? = null,
  val meta: BoundedOpenMap<EditorData, Any> = MutableBoundedOpenMap.from(persistentHashMapOf()).persistent(),
)

/** The model behind an editor input: its current text. */
class EditorModel(initialText: String = "") {
  val text: StateCell<String> = StateCell(initialText)
}

/** Gutter geometry kept in [EditorData.meta]. */
data class GutterLayout(val extensionWidth: Dp = 0.dp) {
  companion object : Key<GutterLayout, EditorData>
}

/** Identifies the host of interlines shared by several editors. */
data class InterlineHostKey(val id: Long)

private val interlineHostIds = AtomicLong()

fun createInterlineHostId(): Long = interlineHostIds.incrementAndGet()

/** The height of an editor line in pixels. */
fun editorLineHeight(): Float = 20f

val gutterPadding: Dp = 4.dp
