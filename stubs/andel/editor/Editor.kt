// Stand-in for the host's andel.editor package: the mutable-document interface that editor commands
// edit, document components and command kinds.
package andel.editor

import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.text.replaceOperation

/** A document that can be edited; every edit goes through [edit]. */
interface MutableDocument {
  val text: Text

  fun edit(operation: Operation)
}

fun MutableDocument.replaceRange(range: TextRange, replacement: CharSequence) {
  edit(text.view().replaceOperation(range.start.toInt(), range.end.toInt(), replacement))
}

fun MutableDocument.replaceAll(replacement: CharSequence) {
  edit(text.view().replaceOperation(0, text.charCount.toInt(), replacement))
}

fun Text.substring(range: TextRange): String = substring(range.start, range.end)

/** Identifies a document component of type [C] among the components of one document. */
interface DocumentComponentKey<C : DocumentComponent>

/** Gets every edit of its document: [edit] turns [before] into [after]. */
interface DocumentComponent {
  fun edit(before: Text, after: Text, edit: Operation)
}

enum class EditorCommandType {
  EDIT, UNDO, REDO
}

/** Consecutive commands with equal group keys are undone together. */
data class CommandGroupKey(val type: EditorCommandType, val id: Any? = null)

fun defaultGroupKey(type: EditorCommandType): CommandGroupKey = CommandGroupKey(type)
