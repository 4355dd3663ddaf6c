// Stand-in for the host's fleet.frontend.ui.db package: UI state cells bound to the entity database:
// cells kept per (entity, key) across views and renders, and cells that mirror a database value.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.remember
import java.util.concurrent.ConcurrentHashMap

private val durableCells = ConcurrentHashMap<Pair<Int, String>, StateCell<*>>()

/**
 * A cell kept for ([entity], [key]): every view that asks for the same pair shares it, and it survives
 * re-renders and closing the view. [init] gives its first value.
 */
@Suppress("UnusedReceiverParameter", "UNCHECKED_CAST")
fun <T> NoriaContext.durableState(entity: Entity, key: String, init: () -> T): StateCell<T> =
  durableCells.computeIfAbsent(entity.eid to key) { StateCell(init()) } as StateCell<T>

/**
 * A cell showing the value [read] computes from the database. Writing the cell applies [write] in a
 * transaction (on the view's next render, which the write causes); a database change shows in the
 * cell on the next render.
 */
fun <T> NoriaContext.dbCell(read: () -> T, write: ChangeScope.(T) -> Unit): StateCell<T> {
  val dbValue = read()
  val cell = remember { StateCell(dbValue) }
  val last = remember { arrayOf<Any?>(dbValue) }
  val current = cell.peek()
  if (current != last[0]) {
    // the UI wrote the cell since the last render
    last[0] = current
    // the cell's latest value: writes launched one after another may run in another order
    composer.view.coroutineScope.launch { change { write(cell.peek()) } }
  }
  else if (dbValue != last[0]) {
    last[0] = dbValue
    cell.value = dbValue
  }
  return cell
}
