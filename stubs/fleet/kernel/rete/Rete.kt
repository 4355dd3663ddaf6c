// Stand-in for the host's fleet.kernel.rete package: live queries over the entity database,
// re-evaluated after every commit, with one coroutine per live value.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A live set of values, computed from the database by [evaluate]. */
class Query<T>(val evaluate: () -> List<T>)

/** Every entity of [type]. */
fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all() }

/** The values [f] gives for this query's values; values for which [f] fails are left out. */
fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query {
  buildList {
    for (value in evaluate()) {
      try {
        add(f(value))
      }
      catch (_: Exception) {
      }
    }
  }
}

/**
 * Runs [body] once for every value of the query, cancelling it when the value leaves the query;
 * never returns.
 */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val running = HashMap<T, Job>()
  Db.versions.collect {
    val now = evaluate().toSet()
    running.keys.filter { it !in now }.forEach { running.remove(it)?.cancel() }
    for (value in now) {
      if (value !in running) {
        running[value] = launch { body(value) }
      }
    }
  }
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit): Nothing = query.launchOnEach(body)
