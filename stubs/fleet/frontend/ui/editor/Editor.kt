// Stand-in for the host's fleet.frontend.ui.editor package: editor gutter extensions (the git gutter's
// slot, per-viewport and per-line gutter content), the editor's scrollbar stripes and its status bar.
package fleet.frontend.ui.editor

import andel.lines.Line
import andel.lines.LineBasedHeight
import andel.text.TextLine
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Contributions
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key
import andel.text.textLines
import fleet.frontend.LocalPluginScope
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.NoriaContext
import noria.provide
import noria.model.ThemeKey
import noria.node
import noria.ui.components.editor.EditorData

// ---- gutter ----

/** Width of a line-status bar in the gutter; [lineStatusWidthWithoutHover] when not hovered. */
val lineStatusWidth: Dp = 6.dp

val lineStatusWidthWithoutHover: Dp = 3.dp

/** Height of the marker of deleted lines. */
val deleteLineStatusHeight: Dp = 4.dp

/**
 * An extra gutter column of [width]: for the lines on screen, [viewport] gives the per-line content
 * (null: nothing to draw). [meta] is data shared with the other gutter parts.
 */
class GutterExtender(
  val width: Dp,
  val meta: BoundedOpenMap<*, Any>,
  val viewport: NoriaContext.(List<Line>) -> Viewport?,
) {
  /** The gutter content of the lines on screen: [forLine] gives each line's. */
  class Viewport(val forLine: NoriaContext.(VisibleLine) -> ForLine)

  /** One line's gutter content: its change marker and, optionally, its blame annotation. */
  class ForLine(val lineStatus: NoriaContext.() -> Unit, val blameInfo: (NoriaContext.() -> Unit)? = null)

  /** A line on screen: its text line, its layout, its heights and text metrics. */
  class VisibleLine(
    val text: TextLine,
    val layout: LineLayout,
    val metrics: LineMetrics,
    val height: Dp,
    val topHalfLeading: Dp,
    val digitBaseline: Dp,
  )

  /** A laid-out (visual) line: offsets [from, to], its height in lines, its index among laid-out lines. */
  class LineLayout(val from: Long, val to: Long, val totalHeight: LineBasedHeight, val lineIdx: Long)

  /** Vertical sizes of a line on screen, including the interlines above and below it. */
  class LineMetrics(val interlineHeightAbove: Dp, val interlineHeightBelow: Dp, val totalHeight: Dp)
}

/** Gives an editor's [GutterExtender] (null: none) from its data. */
fun interface GutterExtenderProvider {
  fun NoriaContext.gutterExtender(editorData: State<EditorData>): GutterExtender?
}

/** The git gutter's provider; the host draws the gutter of every editor with it. */
data class GitGutterProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<GitGutterProviderEntity>(GitGutterProviderEntity::class, ::GitGutterProviderEntity) {
    val gitGutterProviderAttr = requiredTransient<GutterExtenderProvider>("gitGutterProvider")
  }

  val gitGutterProvider: GutterExtenderProvider by gitGutterProviderAttr
}

/** The editor entity an editor's data belongs to, kept in [EditorData.meta]. */
object EditorEntityKey : Key<EditorEntity, EditorData>

/**
 * The gutter of [editor] as the host draws it with the git gutter provider: a "gutterLine" node per line of
 * its document (text: the line number from 1) holding what the provider draws there: its change marker (a
 * clickable "canvas"), then its blame annotation. [pluginScope] is the scope of the plugin that provides the gutter.
 */
fun NoriaContext.EditorGutter(editor: EditorEntity, pluginScope: PluginScope) {
  val text = editor.document.text
  val meta = MutableBoundedOpenMap.from(persistentHashMapOf())
  meta[EditorEntityKey] = editor
  val data = EditorData(text = text, meta = meta.persistent())
  val state = object : State<EditorData> {
    override val value: EditorData get() = data
  }
  val textLines = text.textLines()
  /**
   * Every line of the document is passed as on screen here, whereas a real editor passes only the
   * lines in its viewport.
   */
  val lines = (0 until text.lineCount).map { textLines.line(it).let { l -> Line(it, l.fromChar, l.toChar) } }
  provide(LocalPluginScope, pluginScope) {
    node("gutter") {
      for (provider in GitGutterProviderEntity.all().map { it.gitGutterProvider }) {
        val viewport = with(provider) { gutterExtender(state) }?.let { it.viewport(this, lines) }
        for (line in lines) {
          node("gutterLine", text = "${line.lineIdx + 1}") {
            // Every line gets the same fixed height and metrics in this stub; a real editor
            // measures them from its font and layout.
            val visible = GutterExtender.VisibleLine(textLines.line(line.lineIdx), GutterExtender.LineLayout(line.from, line.to, LineBasedHeight.ONE_LINE, line.lineIdx),
                                                     GutterExtender.LineMetrics(0.dp, 0.dp, 20.dp), 20.dp, 0.dp, 15.dp)
            viewport?.forLine?.invoke(this, visible)?.let { forLine ->
              forLine.lineStatus(this)
              forLine.blameInfo?.invoke(this)
            }
          }
        }
      }
    }
  }
}

// ---- scrollbar stripes ----

/** Marks on an editor's scrollbar for changed lines, given by [provider] (null: none). */
class EditorStripeDiff(val provider: (EditorEntity) -> List<Stripe>?) {
  class Stripe(val startLine: Long, val lineCount: Int, val colorKey: ThemeKey<Color>)

  companion object {
    /** The stripes of [editor] from every registered provider. */
    fun stripesOf(editor: EditorEntity): List<Stripe> =
      Contributions.of<EditorStripeDiff>("editorStripeDiff").flatMap { it.provider(editor).orEmpty() }
  }
}

/** The scrollbar of [editor] as the host draws it: a "stripe" node per stripe (first line from 1, line count, colour). */
fun NoriaContext.EditorScrollbar(editor: EditorEntity) {
  node("scrollbar") {
    EditorStripeDiff.stripesOf(editor).forEach { node("stripe", "${it.startLine + 1}+${it.lineCount} ${it.colorKey}") }
  }
}

/** Registers a stripe provider (recorded under "editorStripeDiff"). */
fun ContributionScope.editorStripeDiff(provider: (EditorEntity) -> List<EditorStripeDiff.Stripe>?) {
  register("editorStripeDiff", EditorStripeDiff(provider))
}

// ---- status bar ----

/** What an editor's status bar shows: the file's address. */
data class EditorStatusBarData(val address: FileAddress?)

fun plainEditorGlobalStatusBarData(address: FileAddress): EditorStatusBarData = EditorStatusBarData(address)

/** The status bar's navigation bar (the file's path), then [content]. */
fun NoriaContext.NavigationBar(data: State<EditorStatusBarData>, content: NoriaContext.() -> Unit) {
  node("navigationBar", data.value.address?.toString(), content = content)
}
