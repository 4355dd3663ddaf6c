// Stand-in for the host's fleet.frontend.editor package: creating editors, their layout (caret and
// range markup), edits with and without undoable commands, Undo and Save, the caret as shown, editor
// settings keys, and the tab an editor's layout belongs to.
package fleet.frontend.editor

import andel.editor.CommandGroupKey
import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.editor.EditorCommandType
import andel.editor.MutableDocument
import andel.intervals.IntervalsQuery
import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.undo.UndoOperationType
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.editDocument
import fleet.common.document.DocumentFileEntity
import fleet.common.document.documentFileEntity
import fleet.plugins.misc.frontend.editor.actions.trimTrailingWhitespace
import andel.text.textLines
import noria.node
import fleet.common.settings.SettingsKey
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The view state of one editor: its caret and the range markup added to it. It is a component of the
 * editor's document, so both follow every edit of the document.
 */
data class EditorLayoutEntity(override val eid: EID) : DocumentComponentEntity<DocumentComponent> {
  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity, DocumentComponentEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val caretOffsetAttr = optionalValue("caretOffset", Long.serializer())
    val rangeMarkupAttr = requiredTransient<List<IntervalsQuery<Long, *>>>("rangeMarkup")

    /** Source of ids for intervals (markup, interlines, gutter widgets) of editor layouts. */
    val nextId: AtomicLong = AtomicLong()
  }

  val editor: EditorEntity by editorAttr
  val caretOffset: Long? by caretOffsetAttr
  val rangeMarkup: List<IntervalsQuery<Long, *>> by rangeMarkupAttr

  override val key: DocumentComponentKey<DocumentComponent> get() = EditorLayoutKey

  override fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {
    override fun edit(before: Text, after: Text, edit: Operation) {
      val layout = this@EditorLayoutEntity
      changeScope[layout, rangeMarkupAttr] = rangeMarkup.map { it.edit(edit) }
      caretOffset?.let { changeScope[layout, caretOffsetAttr] = edit.transformOffset(it).coerceIn(0, after.charCount) }
    }
  }
}

private object EditorLayoutKey : DocumentComponentKey<DocumentComponent>

/** The layout of [this] editor; null once it is gone. */
val EditorEntity.layout: EditorLayoutEntity?
  get() = entity(EditorLayoutEntity.editorAttr, this)

/** Ties an editor layout to the entity (a tab) that owns it. */
data class EditorTabRelationEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorTabRelationEntity>(EditorTabRelationEntity::class, ::EditorTabRelationEntity) {
    val editorLayoutAttr = requiredRef<EditorLayoutEntity>("editorLayout", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val ownerEntityAttr = requiredRef<Entity>("ownerEntity", RefFlags.CASCADE_DELETE_BY)
  }

  val editorLayout: EditorLayoutEntity by editorLayoutAttr
  val ownerEntity: Entity by ownerEntityAttr
}

/**
 * Creates an editor of [document] with its layout. [extensions] are kept by the host for the editor's
 * rendering. The editor is placed in the first window, if there is one.
 */
fun ChangeScope.createEditor(document: DocumentEntity, extensions: List<Any> = emptyList()): EditorEntity {
  val window = fleet.frontend.layout.WindowEntity.all().firstOrNull()
  val editor = new(EditorEntity) {
    it[EditorEntity.documentAttr] = document
    if (window != null) {
      it[EditorEntity.windowAttr] = window
    }
  }
  layoutFor(editor)
  editorExtensions[editor.eid] = extensions
  return editor
}

/** The layout of [editor], created for editors made without one. */
private fun ChangeScope.layoutFor(editor: EditorEntity): EditorLayoutEntity =
  editor.layout ?: new(EditorLayoutEntity) {
    it[DocumentComponentEntity.documentAttr] = editor.document
    it[EditorLayoutEntity.editorAttr] = editor
    it[EditorLayoutEntity.rangeMarkupAttr] = emptyList()
  }

/** The extensions each editor was created with, by editor id. */
val editorExtensions: MutableMap<EID, List<Any>> = ConcurrentHashMap()

/** Moves the caret of [editor] to [offset]. */
fun ChangeScope.navigate(editor: EditorEntity, offset: Long) {
  set(layoutFor(editor), EditorLayoutEntity.caretOffsetAttr, offset.coerceIn(0, editor.document.text.charCount))
}

/** Edits the text of an editor and adds markup to it, outside of any undoable command. */
class EditorMutationCtx internal constructor(private val scope: ChangeScope, private val editor: EditorEntity) {
  private val text: Text get() = editor.document.text

  fun insertAtOffset(text: String, offset: Long) {
    edit(Operation.replace(offset, "", text))
  }

  fun replaceAtRange(text: String, range: TextRange) {
    edit(Operation.replace(range.start, this.text.substring(range.start, range.end), text))
  }

  fun addRangeMarkup(markup: IntervalsQuery<Long, *>) {
    val layout = scope.layoutFor(editor)
    scope.set(layout, EditorLayoutEntity.rangeMarkupAttr, layout.rangeMarkup + markup)
  }

  private fun edit(operation: Operation) {
    scope.editDocument(editor.document, operation)
  }
}

/** Runs [mutation] on [editor] without recording an undoable command. */
fun ChangeScope.mutateNoCommand(editor: EditorEntity, mutation: EditorMutationCtx.() -> Unit) {
  EditorMutationCtx(this, editor).mutation()
}

/** One undoable editor command: its edits in order and the undo data recorded with it. */
class EditorCommand(
  val type: EditorCommandType,
  val groupKey: CommandGroupKey,
  val operations: List<Operation>,
  val undoData: List<Pair<UndoOperationType, Any?>>,
)

/** The commands run on each editor, oldest first, by editor id. */
val editorCommandHistory: MutableMap<EID, MutableList<EditorCommand>> = ConcurrentHashMap()

/** An editor being changed in [changeScope]; [command] groups edits into one undoable command. */
class DbMutableEditor(val editor: EditorEntity, val changeScope: ChangeScope) {
  private var recording: Pair<MutableList<Operation>, MutableList<Pair<UndoOperationType, Any?>>>? = null

  /** The editor's document; its edits are recorded in the running command. */
  val document: MutableDocument = object : MutableDocument {
    override val text: Text get() = editor.document.text

    override fun edit(operation: Operation) {
      changeScope.editDocument(editor.document, operation)
      recording?.first?.add(operation)
    }
  }

  /** Runs [body] as one command; every edit of the document while it runs (also one made without [document]) is part of it. */
  fun command(type: EditorCommandType, groupKey: CommandGroupKey, body: DbMutableEditor.() -> Unit) {
    val outer = recording
    val current = Pair(ArrayList<Operation>(), ArrayList<Pair<UndoOperationType, Any?>>())
    val before = editor.document.text
    recording = current
    try {
      body()
    }
    finally {
      recording = outer
    }
    val after = editor.document.text
    val operations = if (before.toString() == after.toString()) emptyList() else listOf(Operation.replace(0, before.toString(), after.toString()))
    editorCommandHistory.getOrPut(editor.eid) { ArrayList() }.add(EditorCommand(type, groupKey, operations, current.second))
  }

  /** Records [data] for the undo operation [type] in the running command. */
  fun <T> recordUndoData(type: UndoOperationType, data: T) {
    val current = recording ?: throw IllegalStateException("recordUndoData outside of a command")
    current.second.add(type to data)
  }
}

/**
 * Undoes the last command of [editor]: its edits are reverted and each undo operation recorded with it gets
 * its data back. False when the editor has no command left.
 */
fun ChangeScope.undo(editor: EditorEntity): Boolean {
  val command = editorCommandHistory[editor.eid]?.removeLastOrNull() ?: return false
  command.operations.asReversed().forEach { operation ->
    editDocument(editor.document, Operation(operation.replacements.asReversed().map { andel.operation.Replacement(it.offset, it.inserted, it.deleted) }))
  }
  command.undoData.asReversed().forEach { (type, data) -> fleet.common.undo.undo(type, data) }
  return true
}

/** The host's Undo (its keyboard shortcut) in the current editor: the last command of that editor is undone. */
val undoAction: noria.model.Action = noria.model.Action("editor.undo", "Undo") {
  val editor = required(fleet.frontend.actions.FleetDataKeys.lastEditorEntity).value
  callback { com.jetbrains.rhizomedb.Db.transact { it.undo(editor) } }
}

/**
 * The host's Save in the current editor: trailing whitespace is trimmed (but on the lines the registered
 * providers ignore), then the document is written to its file.
 */
val saveAction: noria.model.Action = noria.model.Action("editor.save", "Save") {
  val editor = required(fleet.frontend.actions.FleetDataKeys.lastEditorEntity).value
  callback {
    com.jetbrains.rhizomedb.Db.transact {
      it.trimTrailingWhitespace(editor.document)
      val file = editor.document.documentFileEntity ?: return@transact
      java.nio.file.Files.writeString(file.fileAddress.path.toNioPath(), editor.document.text.toString())
      it[file, DocumentFileEntity.savedTextAttr] = editor.document.text
    }
  }
}

/** The caret of [editor]: a "caret" node with its line (from 1). */
fun noria.NoriaContext.EditorCaret(editor: EditorEntity) {
  node("caret", "line ${editor.document.text.textLines().atCharOffset(editor.layout?.caretOffset ?: 0).lineNumber + 1}")
}

object EditorSettingsKeys {
  val previewTab: SettingsKey<Boolean> = SettingsKey("editor.previewTab", true, Boolean.serializer(), false)
}

object EditorRenderingSettingsKeys {
  val showLineStatus: SettingsKey<Boolean> = SettingsKey("editor.showLineStatus", true, Boolean.serializer(), false)
}
