// Stand-in for the host's fleet.diff.frontend package: diff entities (document diffs, diff editors, conflict
// markup), side editors with their diff markup, patch entries and deltas views, gutter line statuses and the
// changes tree. Entities and diff logic are real; drawing is headless.
package fleet.diff.frontend

import andel.intervals.Interval
import noria.ui.withModifier
import andel.intervals.Intervals
import andel.intervals.IntervalsQuery
import andel.lines.GutterWidget
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.operation.Operation
import andel.text.LineEnding
import andel.text.Text
import andel.text.TextRange
import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.editDocument
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.diff.common.DiffReader
import fleet.diff.common.SideBySideDiff
import fleet.frontend.editor.createEditor
import fleet.frontend.editor.layout
import fleet.frontend.editor.navigate
import fleet.kernel.cascadeDelete
import fleet.kernel.change
import fleet.kernel.plugins.Contributions
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import fleet.util.fastutil.longs.LongOpenHashSet
import fleet.util.openmap.Key
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.Deferred
import kotlinx.serialization.builtins.serializer
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.ThemeKey
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.node
import noria.remember
import noria.ui.components.editor.EditorData
import noria.ui.components.tree.treeView
import java.util.concurrent.atomic.AtomicLong

// ---------------------------------------------------------------------------------------------------------
// Deltas: the changed files a diff view lists.

/** A changed file shown in a deltas view or a changes tree. */
interface Delta {
  val path: FileAddress
}

@get:JvmName("pathOf")
val Delta.path: FileAddress
  get() = this.path

/** The view type of a file editor; a delta's location opens its file there. */
const val EDITOR_VIEW_TYPE_ID: String = "editor"

/** Where [delta] is shown: its file in an editor. */
fun deltaViewLocation(delta: Delta, editor: EditorEntity?): ViewLocation<*>? = ViewLocation(EDITOR_VIEW_TYPE_ID, delta.path)

@JvmName("deltaViewLocationExt")
fun Delta.deltaViewLocation(editor: EditorEntity?): ViewLocation<*>? = deltaViewLocation(this, editor)

// ---------------------------------------------------------------------------------------------------------
// Entities.

/** The diff of [oldDocument] (left) against [document] (right). */
data class DocumentDiff(override val eid: EID) : Entity {
  companion object : EntityType<DocumentDiff>(DocumentDiff::class, ::DocumentDiff) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    val oldDocumentAttr = requiredRef<DocumentEntity>("oldDocument", RefFlags.CASCADE_DELETE_BY)
    val diffAttr = requiredTransient<SideBySideDiff>("diff")
    val reverseColumnsAttr = optionalValue("reverseColumns", Boolean.serializer())
  }

  val document: DocumentEntity by documentAttr
  val oldDocument: DocumentEntity by oldDocumentAttr
  val diff: SideBySideDiff by diffAttr

  /** Whether the old document is shown on the right. */
  fun isReverseColumns(): Boolean = this[reverseColumnsAttr] ?: false

  /** The document of the side that is edited here (the right side). */
  fun thisSideAnchor(): DocumentEntity? = document.takeIf { it.exists() }
}

/** A document shown in a diff editor: [document] and the [editor] showing it. */
data class DiffEditorEntity(override val eid: EID) : Entity {
  companion object : EntityType<DiffEditorEntity>(DiffEditorEntity::class, ::DiffEditorEntity) {
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
    val editorIdAttr = requiredValue("editorId", String.serializer())
    val addressAttr = requiredValue("address", FileAddress.serializer())
    /** Not cascading: a working copy's document outlives its diff editors (the created ones are linked). */
    val documentAttr = requiredRef<DocumentEntity>("document")
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE)
    val readOnlyAttr = requiredValue("readOnly", Boolean.serializer())
    val lineEndingAttr = requiredTransient<LineEnding>("lineEnding")
  }

  val owner: Entity by ownerAttr
  val editorId: String by editorIdAttr
  val address: FileAddress by addressAttr
  val document: DocumentEntity by documentAttr
  val editor: EditorEntity by editorAttr
  val readOnly: Boolean by readOnlyAttr
  val lineEnding: LineEnding by lineEndingAttr
}

/** Creates a document holding [content] and an editor for it, deleted together with [owner]. */
fun ChangeScope.createDiffEditorEntity(
  pluginScope: PluginScope,
  owner: Entity,
  editorId: String,
  address: FileAddress,
  content: Text,
  lineEnding: LineEnding = LineEnding.LF,
  readOnly: Boolean = false,
): DiffEditorEntity {
  val document = new(DocumentEntity) { it[DocumentEntity.textAttr] = content }
  return createDiffEditorEntity(pluginScope, owner, editorId, address, document, lineEnding, readOnly).also { cascadeDelete(it, document) }
}

/** An editor of the existing [document] (a working copy), deleted together with [owner]; the document stays. */
@Suppress("UNUSED_PARAMETER")
fun ChangeScope.createDiffEditorEntity(
  pluginScope: PluginScope,
  owner: Entity,
  editorId: String,
  address: FileAddress,
  document: DocumentEntity,
  lineEnding: LineEnding = LineEnding.LF,
  readOnly: Boolean = false,
): DiffEditorEntity {
  val editor = createEditor(document)
  return new(DiffEditorEntity) {
    it[DiffEditorEntity.ownerAttr] = owner
    it[DiffEditorEntity.editorIdAttr] = editorId
    it[DiffEditorEntity.addressAttr] = address
    it[DiffEditorEntity.documentAttr] = document
    it[DiffEditorEntity.editorAttr] = editor
    it[DiffEditorEntity.readOnlyAttr] = readOnly
    it[DiffEditorEntity.lineEndingAttr] = lineEnding
  }
}

/** The editor of the file at [address] (in a window), loading the file into a document first when none holds it. */
suspend fun loadWorkingCopyEditor(address: FileAddress): EditorEntity? {
  // a file's editor is shown in a window
  fleet.frontend.layout.lastFocusedWindow()
  val text = runCatching { java.nio.file.Files.readString(address.path.toNioPath()) }.getOrNull()
  return change {
    val fileEntity = entity(DocumentFileEntity.fileAddressAttr, address)
    val document = fileEntity?.document ?: run {
      if (text == null) return@change null
      val loaded = Text.fromString(text)
      val document = new(DocumentEntity) { it[DocumentEntity.textAttr] = loaded }
      new(DocumentFileEntity) {
        it[DocumentFileEntity.fileAddressAttr] = address
        it[DocumentFileEntity.documentAttr] = document
        it[DocumentFileEntity.savedTextAttr] = loaded
      }
      document
    }
    entities(EditorEntity.documentAttr, document).firstOrNull() ?: createEditor(document)
  }
}

/** The conflict regions of a document as intervals; they move with the document's edits. */
data class ConflictMarkupEntity(override val eid: EID) : DocumentComponentEntity<DocumentComponent> {
  companion object : EntityType<ConflictMarkupEntity>(ConflictMarkupEntity::class, ::ConflictMarkupEntity, DocumentComponentEntity) {
    val intervalsAttr = requiredTransient<IntervalsQuery<Long, fleet.diff.common.MergeConflict>>("intervals")
  }

  data class Key(val eid: EID) : DocumentComponentKey<DocumentComponent>

  val intervals: IntervalsQuery<Long, fleet.diff.common.MergeConflict> by intervalsAttr

  override val key: DocumentComponentKey<DocumentComponent> get() = Key(eid)

  override fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {
    override fun edit(before: Text, after: Text, edit: Operation) {
      changeScope[this@ConflictMarkupEntity, intervalsAttr] = intervals.edit(edit)
    }
  }
}

/** The conflict markup of [document], if it has conflicts. */
fun conflictMarkup(document: DocumentEntity): ConflictMarkupEntity? =
  entities(DocumentComponentEntity.documentAttr, document).filterIsInstance<ConflictMarkupEntity>().firstOrNull()

/** Replaces the conflict markup of [document] by one for [conflicts]; null when there are none. */
fun createConflictMarkup(changeScope: ChangeScope, document: DocumentEntity, conflicts: List<fleet.diff.common.MergeConflict>): ConflictMarkupEntity? {
  conflictMarkup(document)?.let(changeScope::delete)
  if (conflicts.isEmpty()) return null
  val ids = AtomicLong()
  val intervals = Intervals.droppingCollapsed<Long, fleet.diff.common.MergeConflict>()
    .fromIntervals(conflicts.map { Interval(ids.incrementAndGet(), it.startOffset, it.endOffset, data = it) })
  return changeScope.new(ConflictMarkupEntity) {
    it[DocumentComponentEntity.documentAttr] = document
    it[ConflictMarkupEntity.intervalsAttr] = intervals
  }
}

// ---------------------------------------------------------------------------------------------------------
// Deltas view state.

sealed interface DeltasViewFocusState {
  data class Delta(val address: FileAddress) : DeltasViewFocusState
  data class Editor(val editor: EditorEntity) : DeltasViewFocusState
}

/** Which deltas of a deltas view are expanded, and what has the focus. */
data class DeltasViewStateData(val expanded: Map<FileAddress, Boolean> = emptyMap(), val focus: DeltasViewFocusState? = null) {
  constructor(items: List<FileAddress>) : this(items.associateWith { true })

  fun expand(items: List<FileAddress>): DeltasViewStateData = copy(expanded = expanded + items.associateWith { true })

  fun setExpanded(expanded: Map<FileAddress, Boolean>): DeltasViewStateData = copy(expanded = expanded)

  fun asExpandedMap(): Map<FileAddress, Boolean> = expanded

  fun isExpanded(address: FileAddress): Boolean = expanded[address] ?: true
}

/** An entity (a tab) that keeps the state of a deltas view. */
interface DeltasViewStateEntity : Entity {
  companion object : Mixin<DeltasViewStateEntity>(DeltasViewStateEntity::class) {
    val deltasViewStateAttr = optionalTransient<DeltasViewStateData>("deltasViewState")
  }

  val deltasViewState: DeltasViewStateData
    get() = this[deltasViewStateAttr] ?: DeltasViewStateData()
}

/** Reads and changes the deltas view state kept in [entity]. */
class DeltasViewsState(val pluginScope: PluginScope, val entity: DeltasViewStateEntity) {
  val value: DeltasViewStateData get() = entity.deltasViewState

  fun update(f: (DeltasViewStateData) -> DeltasViewStateData): Deferred<Change> = pluginScope.changeAsync {
    if (exists(entity)) set(entity, DeltasViewStateEntity.deltasViewStateAttr, f(entity.deltasViewState))
  }
}

fun asDeltasViewsState(pluginScope: PluginScope, tab: DeltasViewStateEntity): DeltasViewsState = DeltasViewsState(pluginScope, tab)

class DeltasViewModel<D : Delta>(val deltas: List<D>, val state: DeltasViewsState)

data class DeltaPlaqueTextColors(
  val primaryText: Color = Color.Transparent,
  val secondaryText: Color = Color.Transparent,
  val fileColor: Color = Color.Transparent,
)

/** The background of a delta's plaque. */
@Suppress("UNUSED_PARAMETER")
fun DeltaPlaqueModifier(background: ThemeKey<*>): Modifier = Modifier

/** Lists [model]'s deltas, each with its plaque and, when expanded, what [renderer] makes of it. */
fun <D : Delta> NoriaContext.DeltasView(
  model: DeltasViewModel<D>,
  plaque: NoriaContext.(D, DeltaPlaqueTextColors) -> Unit,
  renderer: NoriaContext.(D) -> PatchEntry?,
) {
  val state = model.state.value
  node("deltasView") {
    for (delta in model.deltas) {
      node("delta", text = delta.path.toString()) {
        plaque(delta, DeltaPlaqueTextColors())
        if (state.isExpanded(delta.path)) renderer(delta)?.let { patch(it) }
      }
    }
  }
}

/** Headless, a patch is a "patch" node with a "line" node per changed line: "-" lines of the left side, "+" of the right. */
private fun NoriaContext.patch(entry: PatchEntry) {
  val left = entry.left?.editor?.data?.text?.toString()?.takeIf { it.isNotEmpty() }?.lines().orEmpty()
  val right = entry.right?.editor?.data?.text?.toString()?.takeIf { it.isNotEmpty() }?.lines().orEmpty()
  node("patch") {
    entry.diff?.chunks?.filter { it.type != DiffFragmentType.UNCHANGED }?.forEach { chunk ->
      left.drop(chunk.leftStart).take(chunk.leftCount).forEach { node("line", text = "-$it") }
      right.drop(chunk.rightStart).take(chunk.rightCount).forEach { node("line", text = "+$it") }
    }
  }
}

/** As above; a click into a delta makes it the view's focus. */
@JvmName("DeltasViewWithFocus")
fun <D : Delta> NoriaContext.DeltasView(
  model: DeltasViewModel<D>,
  plaque: NoriaContext.(D, DeltaPlaqueTextColors) -> Unit,
  renderer: NoriaContext.(D, StateCell<DeltasViewFocusState>, Dp) -> Unit,
) {
  val state = model.state.value
  node("deltasView") {
    for (delta in model.deltas) {
      node("delta", text = delta.path.toString(), onClick = { model.state.update { it.copy(focus = DeltasViewFocusState.Delta(delta.path)) } }) {
        plaque(delta, DeltaPlaqueTextColors())
        if (state.isExpanded(delta.path)) {
          val focus = remember(delta.path) { StateCell<DeltasViewFocusState>(state.focus ?: DeltasViewFocusState.Delta(delta.path)) }
          renderer(delta, focus, 0.dp)
        }
      }
    }
  }
}

/** Turns a patch-entry maker into a deltas renderer: the entry it makes is drawn with [PatchEntryView]. */
fun <D : Delta> makePatchEntryDeltaRenderer(renderer: (NoriaContext, D) -> PatchEntry?): NoriaContext.(D, StateCell<DeltasViewFocusState>, Dp) -> Unit =
  { delta, _, _ -> renderer(this, delta)?.let { PatchEntryView(it) } }

/**
 * A patch entry as the host draws it, headless: a "patch" node with a "side" node per side ("left", "right").
 * A side holds its actions as buttons, its lines when the entry has no diff, and, for each changed fragment of its reader, a "fragment" node
 * ("MODIFIED 2+1": type, first line from 1, line count) with its lines, the gutter widgets at its start
 * (an [ApplyGutterWidget] is a button named by its icon; others are drawn by their registered renderer) and
 * its interlines (drawn by their renderer or the registered one).
 */
fun NoriaContext.PatchEntryView(entry: PatchEntry) {
  node("patch", props = mapOf("renderable" to entry.renderable)) {
    entry.left?.let { DiffSideView("left", it, entry.diff == null) }
    entry.right?.takeIf { it !== entry.left }?.let { DiffSideView("right", it, entry.diff == null) }
  }
}

private fun NoriaContext.DiffSideView(name: String, side: DiffSideEditor, wholeText: Boolean) {
  val data = side.editor.data
  val text = data.text
  val editor = data.meta[fleet.frontend.ui.editor.EditorEntityKey]
  // the host runs what a plugin's drawings start (e.g. diff widgets) in the plugin's scope
  val pluginScope = fleet.kernel.plugins.lastLoadedPluginScope
  node("side", text = name) {
    for (action in side.actions) {
      node("button", text = action.displayName, onClick = { noria.model.ActionRegistry.perform(actionContext, action) })
    }
    // a side without a diff (a file only on one side) shows its whole text
    if (wholeText) text.toString().removeSuffix("\n").takeIf { it.isNotEmpty() }?.split('\n')?.forEach { node("line", text = it) }
    for (fragment in side.editorWithReader.reader.fragments()) {
      node("fragment", text = "${fragment.type} ${fragment.startLine + 1}+${fragment.lineCount}") {
        fragment.fragmentText.toString().removeSuffix("\n").takeIf { fragment.lineCount > 0 }?.split('\n')?.forEach { node("line", text = it) }
        for (widget in data.gutterWidgets.asIterable().filter { it.from == fragment.startOffset }.map { it.data }) {
          if (widget is ApplyGutterWidget) {
            node("button", text = widget.widget.buttonIconKey.id, onClick = { pluginScope?.let { widget.widget.widgetBuilder(it) } })
          }
          else {
            @Suppress("UNCHECKED_CAST")
            val registration = fleet.frontend.gutterWidgetRenderers[widget::class] as fleet.frontend.GutterWidgetRendererRegistration<GutterWidget>?
            if (registration != null && editor != null) registration.renderer(this, widget, editor, fragment.startLine)
          }
        }
        for (interline in data.interlines.asIterable().filter { it.from == fragment.startOffset }.map { it.data }) {
          node("interline", text = interline::class.simpleName) {
            if (interline is DiffFragmentInterline && interline.renderer != null) interline.renderer.invoke(this)
            else {
              @Suppress("UNCHECKED_CAST")
              (fleet.frontend.interlineRenderers[interline::class] as fleet.frontend.InterlineRendererRegistration<Interline>?)?.renderer?.invoke(this, interline, data.meta)
            }
          }
        }
      }
    }
  }
}

/** The name of a delta's file with its icon. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.FileWithIcon(delta: Delta, worktree: FileAddress, colors: DeltaPlaqueTextColors) {
  node("file", text = relativePath(delta.path, worktree))
}

private fun relativePath(file: FileAddress, base: FileAddress?): String =
  file.path.relativeSegmentsTo(base?.path).takeIf { it.isNotEmpty() }?.joinToString("/") ?: file.path.joinToString()

/** A file path, relative to [workspace], with its previous path for moved files. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.FilePath(
  filePath: FileAddress,
  prevFilePath: FileAddress? = null,
  workspace: FileAddress? = null,
  color: Color = Color.Transparent,
  secondaryColor: Color = Color.Transparent,
  textColor: Color = Color.Transparent,
  showParentFolder: Boolean = true,
  matcher: Any? = null,
  suffix: String = "",
) {
  val moved = prevFilePath?.let { " (moved from ${relativePath(it, workspace)})" } ?: ""
  node("file", text = relativePath(filePath, workspace) + moved + suffix)
}

// ---------------------------------------------------------------------------------------------------------
// Side editors and their diff markup.

/** What a side of a diff shows: the editor's data, its gutter extender, and the diff editor entity behind it. */
data class DiffEditorModel(
  val entity: DiffEditorEntity?,
  val data: EditorData,
  val gutterExtender: fleet.frontend.ui.editor.GutterExtenderProvider? = null,
  val gutterExtenderProvider: fleet.frontend.ui.editor.GutterExtenderProvider? = null,
)

/** The editor model of [entity], showing its document. */
@Suppress("UNUSED_PARAMETER")
fun editorForDiff(pluginScope: PluginScope, entity: DiffEditorEntity, theme: noria.model.Theme? = null): DiffEditorModel {
  val meta = MutableBoundedOpenMap.from(persistentHashMapOf())
  meta[fleet.frontend.ui.editor.EditorEntityKey] = entity.editor
  return DiffEditorModel(entity, EditorData(text = entity.document.text, meta = meta.persistent()))
}

fun maybeEditorForDiff(pluginScope: PluginScope, entity: DiffEditorEntity?, theme: noria.model.Theme? = null): DiffEditorModel? =
  entity?.takeIf { it.exists() }?.let { editorForDiff(pluginScope, it, theme) }

/** Colours of a fragment's markup. */
data class MarkupColors(
  val onlyOurs: TextAttributesKey,
  val beforeSync: TextAttributesKey,
  val afterSync: TextAttributesKey,
  val word: TextAttributesKey,
  val empty: TextAttributesKey,
  val changed: TextAttributesKey,
)

fun getLeftMarkupColors(): MarkupColors = noria.model.editorScheme.let {
  MarkupColors(it.diffDeletedWithBorder, it.diffDeleted, it.diffDeleted, it.diffDeletedEmpty, it.diffDeletedEmpty, it.diffModifiedWord)
}

val rightMarkupColors: MarkupColors
  get() = noria.model.editorScheme.let {
    MarkupColors(it.diffAddedWithBorder, it.diffModified, it.diffModified, it.diffAddedWord, it.diffDeletedEmpty, it.diffModifiedWord)
  }

/** An interline of a diff: a block shown between lines. */
interface DiffInterline : Interline

/** The block showing a fragment of the other side between lines. */
data class DiffFragmentInterline(
  val height: LineBasedHeight,
  val binding: Interline.Binding,
  val backgroundColor: TextAttributesKey? = null,
  val renderer: (NoriaContext.() -> Unit)? = null,
  val widget: ApplyWidget? = null,
) : DiffInterline

/** A range of one editor's text copied over a range of another editor's document. */
data class ApplyChunk(val left: TextRange, val right: TextRange, val editorText: Text, val editorEntity: EditorEntity)

/** A button on a fragment; [widgetBuilder] runs when it is pressed. */
data class ApplyWidget(val buttonIconKey: ThemeKey<String>, val widgetBuilder: (PluginScope) -> Deferred<Any?>)

/** A button that copies the chunk's [ApplyChunk.left] text of [ApplyChunk.editorText] over [ApplyChunk.right] in the editor's document. */
fun revertWidget(chunk: ApplyChunk, icon: ThemeKey<String>): ApplyWidget = ApplyWidget(icon) { pluginScope ->
  pluginScope.changeAsync {
    val document = chunk.editorEntity.document
    val replacement = chunk.editorText.substring(chunk.left.start, chunk.left.end)
    val range = chunk.right
    editDocument(document, Operation.replace(range.start, document.text.substring(range.start, range.end), replacement))
  }
}

/** Markup, interlines and gutter widgets that a diff adds to a side editor. */
data class DiffSideEditorMarkup(
  val markup: List<Interval<Long, MarkupData>> = emptyList(),
  val interlines: List<Interval<Long, Interline>> = emptyList(),
  val gutterWidgets: List<Interval<Long, GutterWidget>> = emptyList(),
) {
  fun append(other: DiffSideEditorMarkup): DiffSideEditorMarkup =
    DiffSideEditorMarkup(markup + other.markup, interlines + other.interlines, gutterWidgets + other.gutterWidgets)

  fun addInterline(interline: Interval<Long, Interline>?): DiffSideEditorMarkup =
    if (interline == null) this else copy(interlines = interlines + interline)
}

/** A widget of a fragment, put in the gutter at its first line. */
data class ApplyGutterWidget(val widget: ApplyWidget) : GutterWidget

private val markupIds = AtomicLong()

/** The markup of [fragment], coloured by its type. */
fun fragmentMarkup(fragment: DiffFragment, visibleNeighbours: List<DiffFragment> = emptyList(), markupColors: MarkupColors): List<Interval<Long, MarkupData>> {
  if (fragment.type == DiffFragmentType.UNCHANGED) return emptyList()
  val onlyOurs = visibleNeighbours.all { it.lineCount == 0 }
  val key = when {
    fragment.lineCount == 0 -> markupColors.empty
    onlyOurs -> markupColors.onlyOurs
    else -> markupColors.beforeSync
  }
  return listOf(Interval(markupIds.incrementAndGet(), fragment.startOffset, fragment.endOffset, data = MarkupData(key)))
}

/** The interline that shows, in an editor, the place of a fragment that has no lines on its side. */
fun diffFragmentInterline(
  fragment: DiffFragment,
  otherFragments: List<DiffFragment> = emptyList(),
  otherLayouts: List<Any?> = emptyList(),
  color: TextAttributesKey? = null,
  widget: ApplyWidget? = null,
): Interval<Long, Interline> {
  val lines = (otherFragments.maxOfOrNull { it.lineCount } ?: 0).toLong()
  val interline = DiffFragmentInterline(
    LineBasedHeight(lines * 100),
    if (fragment.startLine > 0) Interline.Binding.BelowLine else Interline.Binding.AboveLine,
    color,
    widget = widget,
  )
  return Interval(markupIds.incrementAndGet(), fragment.startOffset, fragment.startOffset, data = interline)
}

/** The interline for a changed fragment that has fewer lines than the others; null when it needs none. */
fun modifiedInterline(fragment: DiffFragment, otherFragments: List<DiffFragment>, otherLayouts: List<Any?> = emptyList()): Interval<Long, Interline>? {
  val missing = (otherFragments.maxOfOrNull { it.lineCount } ?: 0) - fragment.lineCount
  if (fragment.type == DiffFragmentType.UNCHANGED || missing <= 0) return null
  return diffFragmentInterline(fragment, otherFragments, otherLayouts)
}

/** The markup of one fragment against the fragments of the other sides, with an optional [widget]. */
fun singleFragmentMarkup(
  fragment: DiffFragment? = null,
  otherFragments: List<DiffFragment>? = null,
  otherLayouts: List<Any?>? = null,
  colors: MarkupColors? = null,
  widget: ApplyWidget? = null,
  myDiffFragment: DiffFragment? = null,
  otherDiffFragments: List<DiffFragment>? = null,
  viewLayouts: List<Any?>? = null,
  markupColors: MarkupColors? = null,
): DiffSideEditorMarkup {
  val mine = requireNotNull(fragment ?: myDiffFragment) { "singleFragmentMarkup needs a fragment" }
  val others = otherFragments ?: otherDiffFragments ?: emptyList()
  val layouts = otherLayouts ?: viewLayouts ?: emptyList()
  val markupColorsOrDefault = colors ?: markupColors ?: rightMarkupColors
  val markup = fragmentMarkup(mine, others, markupColorsOrDefault)
  val interline = if (mine.lineCount == 0 && others.any { it.lineCount > 0 }) diffFragmentInterline(mine, others, layouts, markupColorsOrDefault.empty, widget) else null
  val widgets = if (widget != null && mine.type != DiffFragmentType.UNCHANGED)
    listOf(Interval<Long, GutterWidget>(markupIds.incrementAndGet(), mine.startOffset, mine.startOffset, data = ApplyGutterWidget(widget)))
  else emptyList()
  return DiffSideEditorMarkup(markup, listOfNotNull(interline), widgets)
}

/** [editor] with [markup] added to its data. */
fun applyMarkup(editor: DiffEditorModel, markup: DiffSideEditorMarkup): DiffEditorModel {
  val data = editor.data
  val ids = Intervals.droppingCollapsed<Long, MarkupData>()
  return editor.copy(data = data.copy(
    markup = data.markup + ids.fromIntervals(markup.markup),
    interlines = data.interlines + Intervals.droppingCollapsed<Long, Interline>().fromIntervals(markup.interlines),
    gutterWidgets = data.gutterWidgets + Intervals.droppingCollapsed<Long, GutterWidget>().fromIntervals(markup.gutterWidgets),
  ))
}

/** A side editor and the reader of its side's diff fragments. */
data class DiffSideEditorWithReader(val editor: DiffEditorModel, val reader: DiffReader) {
  fun applyMarkup(markup: DiffSideEditorMarkup): DiffSideEditorWithReader = copy(editor = applyMarkup(editor, markup))
}

/** A side of a diff view: its editor, the editors it scrolls with, and the actions it offers. */
data class DiffSideEditor(
  val editorWithReader: DiffSideEditorWithReader,
  val relatedEditors: List<DiffSideEditorWithReader> = emptyList(),
  val isOpposite: Boolean = false,
  val isResult: Boolean = false,
  val withInterline: Boolean = false,
  val actions: List<noria.model.Action> = emptyList(),
  val associated: List<DiffSideEditor> = emptyList(),
) {
  val editor: DiffEditorModel get() = editorWithReader.editor
}

/** This side, scrolled together with [others]. */
fun DiffSideEditor.assoc(others: List<DiffSideEditor>): DiffSideEditor = copy(associated = others)

fun diffEditor(
  editorWithReader: DiffSideEditorWithReader,
  relatedEditors: List<DiffSideEditorWithReader>,
  isOpposite: Boolean = false,
  isResult: Boolean = false,
): DiffSideEditor = DiffSideEditor(editorWithReader, relatedEditors, isOpposite, isResult)

fun diffEditor(sideEditor: DiffSideEditorWithReader, otherSide: DiffSideEditorWithReader, withInterline: Boolean = false): DiffSideEditor =
  DiffSideEditor(sideEditor, listOf(otherSide), withInterline = withInterline)

/** The left and right side of one file's diff. */
data class PatchEntry(val left: DiffSideEditor?, val right: DiffSideEditor?, val diff: SideBySideDiff?, val renderable: Boolean = true)

/** Builds a [PatchEntry]; subclasses decide how the two side editors are made. */
open class PatchEntryBuilder {
  open fun makeEditors(left: DiffSideEditorWithReader, right: DiffSideEditorWithReader): Pair<DiffSideEditor, DiffSideEditor> =
    diffEditor(left, right) to diffEditor(right, left, withInterline = true)

  fun build(left: DiffEditorModel?, right: DiffEditorModel?, diff: SideBySideDiff?, renderable: Boolean = true): PatchEntry? {
    if (left == null && right == null) return null
    if (diff == null || left == null || right == null) {
      val one = (left ?: right)!!
      val side = DiffSideEditor(DiffSideEditorWithReader(one, SideBySideReader(null, one.data.text, left == null)))
      return PatchEntry(if (left != null) side else null, if (right != null) side else null, diff, renderable)
    }
    val (l, r) = makeEditors(
      DiffSideEditorWithReader(left, SideBySideReader(diff, left.data.text, false)),
      DiffSideEditorWithReader(right, SideBySideReader(diff, right.data.text, true)),
    )
    return PatchEntry(l, r, diff, renderable)
  }
}

/** Reads one side of a side-by-side diff: the changed fragments. */
private class SideBySideReader(val diff: SideBySideDiff?, val text: Text, val right: Boolean) : DiffReader {
  override fun fragment(id: Long): DiffFragment = if (right) diff!!.rightFragment(id, text) else diff!!.leftFragment(id, text)

  override fun fragments(): List<DiffFragment> =
    diff?.fragmentIds()?.filter { diff.fragmentType(it) != DiffFragmentType.UNCHANGED }?.map(::fragment) ?: emptyList()
}

@Suppress("UnusedReceiverParameter")
fun NoriaContext.patchEntry(
  pluginScope: PluginScope,
  left: DiffEditorEntity?,
  right: DiffEditorEntity?,
  diff: SideBySideDiff?,
  renderable: Boolean = true,
): PatchEntry? = PatchEntryBuilder().build(maybeEditorForDiff(pluginScope, left), maybeEditorForDiff(pluginScope, right), diff, renderable)

// ---------------------------------------------------------------------------------------------------------
// Split views.

/** The horizontal scroll position of one part of a split diff view. */
class SplitPartScrollState(val offset: StateCell<Float> = StateCell(0f))

fun NoriaContext.splitScollState3(): Triple<SplitPartScrollState, SplitPartScrollState, SplitPartScrollState> =
  remember { Triple(SplitPartScrollState(), SplitPartScrollState(), SplitPartScrollState()) }

/** Layout options of a split diff view whose parts start below a plaque. */
data class DiffSplitOptions(val plaqueHeight: Dp)

@Suppress("UnusedReceiverParameter")
fun NoriaContext.DiffSplitViewOptions(plaqueHeight: Dp): DiffSplitOptions = DiffSplitOptions(plaqueHeight)

/** Keeps [content] in view while its box scrolls, [offset] below the top. */
@Suppress("UNUSED_PARAMETER")
fun BoxScope.sticky(enabled: Boolean, offset: Dp = 0.dp, content: BoxScope.() -> Unit) {
  content()
}

// ---------------------------------------------------------------------------------------------------------
// Gutter line statuses.

/** The key under which a gutter publishes the state of its hovered line. */
object HoveredStatusLine : Key<MutableState<*>, Any?>

enum class GutterDiffLineType {
  ADDED, MODIFIED, DELETED, CONFLICT, SAME
}

data class GutterDiffLineStatus(
  val type: GutterDiffLineType = GutterDiffLineType.SAME,
  val isFirstLine: Boolean = false,
  val isLastLine: Boolean = false,
  val isDiffInterlineOpened: Boolean = false,
  val hasInterline: Boolean = false,
)

/** The gutter statuses of the lines [fromLine, toLine]; a line in no changed fragment is SAME. */
class DiffChunk(val fromLine: Long, val toLine: Long, private val statuses: Map<Long, GutterDiffLineStatus>, private val ranges: List<LongRange>) {
  companion object {
    fun same(fromLine: Long, toLine: Long): DiffChunk = DiffChunk(fromLine, toLine, emptyMap(), emptyList())
  }

  val isSame: Boolean get() = statuses.values.all { it.type == GutterDiffLineType.SAME }

  fun getStatus(line: Long): GutterDiffLineStatus = statuses[line] ?: GutterDiffLineStatus()

  /** Whether both lines belong to one changed fragment. */
  fun checkInOneRange(line: Long, other: Long): Boolean = ranges.any { line in it && other in it }
}

/** The gutter statuses of the right-side [fragments] on the lines [fromLine, toLineInclusive] (and the line after). */
fun buildDiffChunk(
  fragments: List<DiffFragment>,
  fromLine: Long,
  toLineInclusive: Long,
  excludedFragments: Set<Long> = emptySet(),
  conflictLines: LongOpenHashSet = LongOpenHashSet(),
): DiffChunk {
  val statuses = HashMap<Long, GutterDiffLineStatus>()
  val ranges = ArrayList<LongRange>()
  val window = fromLine..(toLineInclusive + 1)
  for (fragment in fragments) {
    if (fragment.type == DiffFragmentType.UNCHANGED || fragment.id in excludedFragments) continue
    if (fragment.lineCount == 0) {
      val line = fragment.startLine
      ranges.add(line..line)
      if (line in window) statuses[line] = GutterDiffLineStatus(GutterDiffLineType.DELETED, isFirstLine = true, isLastLine = true)
      continue
    }
    val first = fragment.startLine
    val last = fragment.startLine + fragment.lineCount - 1
    ranges.add(first..last)
    val type = if (fragment.type == DiffFragmentType.ADDED || fragment.type == DiffFragmentType.EMPTY) GutterDiffLineType.ADDED else GutterDiffLineType.MODIFIED
    for (line in maxOf(first, window.first)..minOf(last, window.last)) {
      statuses[line] = GutterDiffLineStatus(type, isFirstLine = line == first, isLastLine = line == last)
    }
  }
  for (line in conflictLines) {
    if (line in window) statuses[line] = GutterDiffLineStatus(GutterDiffLineType.CONFLICT, isFirstLine = true, isLastLine = true)
  }
  return DiffChunk(fromLine, toLineInclusive, statuses, ranges)
}

/** Moves the caret of [editor] to the start of the next (or previous) change of [diff], wrapping around. */
suspend fun selectNextChange(diff: DocumentDiff, editor: EditorEntity, forward: Boolean) {
  val text = diff.document.text
  val starts = diff.diff.rightSide(text).filter { it.type != DiffFragmentType.UNCHANGED }.map { it.startOffset }.toList()
  if (starts.isEmpty()) return
  val current = editor.layout?.caretOffset
  val index = when {
    current == null -> if (forward) 0 else starts.size - 1
    forward -> starts.indexOfFirst { it > current }.takeIf { it >= 0 } ?: 0
    else -> starts.indexOfLast { it < current }.takeIf { it >= 0 } ?: (starts.size - 1)
  }
  change { navigate(editor, starts[index]) }
}

/** Opens (or closes) the inline diff of [diff] at [line] of [editor]. */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun ChangeScope.toggleDiffAtLine(diff: DocumentDiff, editor: EditorEntity, line: Int, clickedOnGutterMarker: Boolean = false, revertible: Boolean = false) {
  val key = editor.eid to line
  if (!openedDiffLines.remove(key)) openedDiffLines.add(key)
}

/** The lines (by editor) whose inline diff [toggleDiffAtLine] opened. */
val openedDiffLines: MutableSet<Pair<EID, Int>> = java.util.concurrent.ConcurrentHashMap.newKeySet()

// ---------------------------------------------------------------------------------------------------------
// Changes tree.

/** An item of a changes tree: a file, a directory or a section. */
interface ChangedItem {
  val key: Any
  val name: String
  val icon: ThemeKey<String>?
  val status: fleet.frontend.VcsStatus
  val fileAddress: FileAddress?
  val workspaceRoot: FileAddress?

  fun toTreeItem(offset: (ClosureContext, Int) -> Dp, showHint: Boolean): noria.ui.components.tree.TreeItem<ChangedItem>

  fun RowScope.render(showHint: Boolean, colors: fleet.compose.theme.components.ItemCellColors, opts: noria.ui.components.tree.TreeItemOpts)
}

interface ChangedDirectoryItem : ChangedItem

interface ChangedFileItem : ChangedItem {
  val delta: Delta
}

/** How a changes-tree row shows its item. */
data class ChangedItemDisplayOpts(
  val showAsEntry: Boolean = true,
  val showName: Boolean = true,
  val staging: Boolean = false,
  val displayStatus: Boolean = true,
  val hint: Boolean = false,
  val folderBasedMenu: Boolean = false,
  val displaySectionBadge: Boolean = false,
  val displayStatusHint: Boolean = false,
  val bottomPadding: Boolean = true,
  val renderIcon: Boolean = true,
  val showHint: Boolean = false,
  val ignoreHierarchy: Boolean = false,
)

/** The row of a changes tree showing [item]; [controls] draws its buttons. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.ChangedItem(
  treePath: noria.model.components.TreePath,
  opts: noria.ui.components.tree.TreeItemOpts,
  item: ChangedItem,
  displayOpts: ChangedItemDisplayOpts,
  modifier: Modifier = Modifier,
  controls: (NoriaContext.(preferredHeight: Dp, colors: fleet.compose.theme.components.ItemCellColors) -> Unit)? = null,
) {
  val statusText = if (item.status == fleet.frontend.VcsStatus.Unchanged) "" else " (${item.status})"
  node("changedItem", text = item.name + statusText, props = mapOf("status" to item.status, "path" to item.fileAddress)) {
    withModifier(modifier) {
      controls?.invoke(this, 24.dp, fleet.compose.theme.components.ItemCellColors(Color.Transparent, Color.Transparent, Color.Transparent))
    }
  }
}

/** Builds the tree items of changed files, grouped by directory when asked. */
open class ChangesTreeBuilder(val offset: (ClosureContext, Int) -> Dp = { _, depth -> 12.dp * depth }) {
  open fun makeDirectoryItem(address: FileAddress, worktree: FileAddress, path: String, size: Int, children: List<ChangedItem>): ChangedDirectoryItem =
    DirectoryItem(address, worktree, path, children)

  fun build(worktree: FileAddress, items: List<ChangedItem>, byDirectory: Boolean): List<noria.ui.components.tree.TreeItem<ChangedItem>> {
    if (!byDirectory) return items.map { it.toTreeItem(offset, false) }
    val byParent = LinkedHashMap<List<String>, MutableList<ChangedItem>>()
    for (item in items) {
      val relative = item.fileAddress?.path?.relativeSegmentsTo(worktree.path) ?: emptyList()
      byParent.getOrPut(relative.dropLast(1)) { ArrayList() }.add(item)
    }
    return byParent.entries.sortedBy { it.key.joinToString("/") }.flatMap { (dir, children) ->
      if (dir.isEmpty()) children.map { it.toTreeItem(offset, false) }
      else {
        val path = dir.joinToString("/")
        listOf(makeDirectoryItem(FileAddress(worktree.hostId, worktree.path.resolve(path)), worktree, path, children.size, children).toTreeItem(offset, true))
      }
    }
  }
}

/** A directory of changed files in a changes tree. */
private class DirectoryItem(
  override val fileAddress: FileAddress,
  override val workspaceRoot: FileAddress,
  val path: String,
  val children: List<ChangedItem>,
) : ChangedDirectoryItem {
  override val key: Any get() = path
  override val name: String get() = path
  override val icon: ThemeKey<String>? get() = null
  override val status: fleet.frontend.VcsStatus get() = fleet.frontend.VcsStatus.Unchanged

  override fun toTreeItem(offset: (ClosureContext, Int) -> Dp, showHint: Boolean): noria.ui.components.tree.TreeItem<ChangedItem> {
    val childItems = children.map { it.toTreeItem(offset, false) }
    return noria.ui.components.tree.TreeItem(
      key = path,
      value = this,
      type = "dir",
      isNode = true,
      offset = offset,
      children = { childItems },
      name = name,
      customContent = { treePath, opts -> ChangedItem(treePath, opts, this@DirectoryItem, ChangedItemDisplayOpts(hint = showHint)) },
    )
  }

  override fun RowScope.render(showHint: Boolean, colors: fleet.compose.theme.components.ItemCellColors, opts: noria.ui.components.tree.TreeItemOpts) {
  }
}

class ChangesTreeModel(val tree: noria.ui.components.tree.TreeModel, val scrollState: StateCell<noria.ui.core.ScrollState>? = null)

/** Data keys under which a changes tree publishes its model and focus, for tests. */
data class ChangesTreeTestDataKeys(val treeModel: Any? = null, val treeFocus: Any? = null)

/** The tree of [model] with [actions] on its items. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.changesTreeView(
  model: ChangesTreeModel,
  actions: List<noria.model.Action>,
  modifier: Modifier = Modifier,
  dataKeys: ChangesTreeTestDataKeys? = null,
) {
  treeView(model.tree, modifier)
}
