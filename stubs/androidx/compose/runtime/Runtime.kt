// Stand-in for the host's androidx.compose.runtime package: the host's variant, where remember and
// LaunchedEffect are NoriaContext extensions and a mutable state is a noria state cell (a write
// re-renders its readers).
package androidx.compose.runtime

import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.StateCell
import noria.effect
import kotlin.reflect.KProperty
import noria.remember as noriaRemember

/** Marks composable functions and function types; it has no effect here. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.BINARY)
annotation class Composable

interface State<out T> {
  val value: T
}

interface MutableState<T> : State<T> {
  override var value: T
}

private class CellState<T>(private val cell: StateCell<T>) : MutableState<T> {
  override var value: T
    get() = cell.value
    set(v) {
      cell.value = v
    }
}

/**
 * There is no mutation policy argument, unlike Compose's mutableStateOf.
 */
fun <T> mutableStateOf(value: T): MutableState<T> = CellState(StateCell(value))

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

fun <T> NoriaContext.remember(vararg keys: Any?, calculation: () -> T): T = noriaRemember(*keys, calc = calculation)

/** Runs [block] while this scope stays in the tree; a change of [keys] cancels and restarts it. */
fun NoriaContext.LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  effect(*keys, block = block)
}
