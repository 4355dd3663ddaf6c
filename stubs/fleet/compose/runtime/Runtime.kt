// Stand-in for the host's fleet.compose.runtime package: cells computed during a render and consumers
// that render a cell's value.
package fleet.compose.runtime

import noria.NoriaContext
import noria.StateCell
import noria.state

/** A cell holding what [compute] gives in this render; a new value gives a new cell, so readers re-render. */
fun <T> NoriaContext.rememberCell(compute: NoriaContext.() -> T): StateCell<T> {
  val v = compute()
  return state(v) { v }
}

/** Renders [content] with the current value of [cell], subscribing this scope to it. */
fun <T> NoriaContext.CellConsumer(cell: StateCell<T>, content: NoriaContext.(T) -> Unit) {
  content(read(cell))
}
