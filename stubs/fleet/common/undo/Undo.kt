// Stand-in for the host's fleet.common.undo package: the registry of undoable operation kinds, and undoing
// the data recorded for one of them.
package fleet.common.undo

import andel.undo.UndoOperationType
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap

/** The handler of one kind of undoable operation: reverts what the recorded [data] describes. */
interface UndoOperation<T> {
  fun undo(data: T)
}

/** What was registered for one kind of undoable operation: the handler and the serializer of its data. */
class UndoOperationRegistration<T>(val type: UndoOperationType, val operation: UndoOperation<T>, val serializer: KSerializer<T>)

/** Every registered undo operation kind by qualified name. */
val undoOperations: MutableMap<String, UndoOperationRegistration<*>> = ConcurrentHashMap()

@Suppress("UnusedReceiverParameter")
fun <T> ContributionScope.registerUndoOperation(type: UndoOperationType, operation: UndoOperation<T>, serializer: KSerializer<T>) {
  undoOperations[type.qualifiedName] = UndoOperationRegistration(type, operation, serializer)
}

/** Passes [data], recorded for [type] with an undone command, to the operation registered for [type]. */
@Suppress("UNCHECKED_CAST")
fun undo(type: UndoOperationType, data: Any?) {
  (undoOperations[type.qualifiedName]?.operation as UndoOperation<Any?>?)?.undo(data)
}
