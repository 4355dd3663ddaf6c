// Stand-in for the host's fleet.common.undo package: the registry of undoable operation kinds.
package fleet.common.undo

import andel.undo.UndoOperationType
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap

/** What was registered for one kind of undoable operation: the handler and the serializer of its data. */
class UndoOperationRegistration<T>(val type: UndoOperationType, val operation: Any, val serializer: KSerializer<T>)

/** Every registered undo operation kind by qualified name. */
val undoOperations: MutableMap<String, UndoOperationRegistration<*>> = ConcurrentHashMap()

@Suppress("UnusedReceiverParameter")
fun <T> ContributionScope.registerUndoOperation(type: UndoOperationType, operation: Any, serializer: KSerializer<T>) {
  undoOperations[type.qualifiedName] = UndoOperationRegistration(type, operation, serializer)
}
