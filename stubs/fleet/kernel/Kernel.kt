// Stand-in for the host's fleet.kernel package: transactions over the in-memory entity database,
// sagas and blocks that live as long as their entities, reactive waiting and durable entity types.
package fleet.kernel

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.linkCascade
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlin.reflect.KClass

/** Runs [f] as one transaction (one at a time) and returns its value. */
suspend fun <T> change(f: ChangeScope.() -> T): T {
  // a cancelled coroutine makes no more changes
  currentCoroutineContext().ensureActive()
  return Db.transact { it.f() }
}

/** Deleting [parent] deletes [child] as well. */
fun ChangeScope.cascadeDelete(parent: Entity, child: Entity) {
  linkCascade(parent, child)
}

@JvmName("cascadeDeleteIn")
fun cascadeDelete(changeScope: ChangeScope, parent: Entity, child: Entity) {
  changeScope.cascadeDelete(parent, child)
}

/** Creates the shared entities of [setup]; the host calls it once per plugin load. */
fun ChangeScope.shared(setup: ChangeScope.() -> Unit) {
  setup()
}

/** Suspends until [condition] holds; it is re-evaluated after every commit. */
suspend fun waitFor(condition: () -> Boolean) {
  Db.versions.first { condition() }
}

/** Thrown into a block whose entity was deleted. */
class EntityDeletedException(message: String) : CancellationException(message)

/**
 * Runs [body] and cancels it when one of [entities] is deleted (the caller then sees
 * [EntityDeletedException], a cancellation).
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  fun gone() = entities.firstOrNull { !it.exists() }
  gone()?.let { throw EntityDeletedException("$it does not exist") }
  val work = async {
    try {
      body()
    }
    catch (e: com.jetbrains.rhizomedb.EntityDoesNotExistException) {
      // the body read an entity deleted before the watcher below cancelled it
      throw gone()?.let { EntityDeletedException("$it was deleted") } ?: e
    }
  }
  val watcher = launch {
    Db.versions.first { gone() != null }
    work.cancel(EntityDeletedException("${gone()} was deleted"))
  }
  try {
    work.await()
  }
  finally {
    watcher.cancel()
  }
}

/** The receiver of a saga body. */
interface SagaScope : CoroutineScope {
  suspend fun <T> changeScope(f: ChangeScope.() -> T): T = change(f)
}

private class SagaScopeImpl(scope: CoroutineScope) : SagaScope, CoroutineScope by scope

/**
 * Launches [body] in this scope; it is cancelled when one of [entities] is deleted. [name] and
 * [taskName] only name the task.
 */
fun CoroutineScope.saga(vararg entities: Entity, name: String? = null, taskName: String? = null, body: suspend SagaScope.() -> Unit): Job =
  launch {
    try {
      withEntities(*entities) { SagaScopeImpl(this).body() }
    }
    catch (_: EntityDeletedException) {
    }
  }

fun CoroutineScope.saga(entities: Array<out Entity>, name: String, body: suspend SagaScope.() -> Unit): Job =
  saga(*entities, name = name, body = body)

fun saga(scope: CoroutineScope, body: suspend SagaScope.() -> Unit): Job = scope.saga(body = body)

/** An entity type whose entities the host would persist; here they live in memory like the others. */
abstract class DurableEntityType<E : Entity>(kClass: KClass<E>, val version: Int, constructor: (EID) -> E, mixins: Array<Mixin<*>>) :
  EntityType<E>(kClass, constructor, *mixins)

/** Mixin of entities stored in a persistent database, named by [storageKeyAttr]. */
interface Durable : Entity {
  companion object : Mixin<Durable>(Durable::class) {
    val storageKeyAttr = requiredValue("storageKey", String.serializer())
  }
}
