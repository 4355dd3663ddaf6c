// Stand-in for the host's andel.undo package: the id of a kind of undoable operation.
package andel.undo

data class UndoOperationType(val qualifiedName: String, val version: Int)
