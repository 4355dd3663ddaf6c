// Stand-in for the host's com.jetbrains.rhizomedb package: an in-memory entity database with typed
// attributes, one transaction at a time, unique/indexed lookups, cascade deletes and change listeners.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

/** Marker for entities that may be retracted while code still holds them. */
interface RetractableEntity : Entity

@Target(AnnotationTarget.CLASS)
annotation class Version(val version: String)

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

enum class AttributeKind { VALUE, REF, TRANSIENT }

/**
 * An attribute; [T] is the type read through it (nullable for optional attributes). Attributes are
 * compared by identity. Used as a property delegate: `val x: T by XAttr`, `var y: T by YAttr`.
 */
abstract class Attribute<T>(
  val name: String,
  val required: Boolean,
  val kind: AttributeKind,
  val serializer: KSerializer<*>?,
  val indexing: Indexing,
  val flags: Set<RefFlags>,
) {
  val indexed: Boolean get() = indexing != Indexing.NOT_INDEXED || kind == AttributeKind.REF
  val unique: Boolean get() = indexing == Indexing.UNIQUE || RefFlags.UNIQUE in flags

  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.getAttribute(this)

  operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
    Db.transact { with(it) { thisRef[this@Attribute] = value } }
  }

  override fun toString(): String = name
}

/** An attribute whose owner type [E] is known, so lookups by value return [E]. */
interface OwnedAttribute<out E : Entity, T>

/** Attributes that are not tied to an owner type. */
object Attributes {
  open class Required<T>(name: String, kind: AttributeKind, serializer: KSerializer<*>?, indexing: Indexing, flags: Set<RefFlags>) :
    Attribute<T>(name, true, kind, serializer, indexing, flags)

  open class Optional<T>(name: String, kind: AttributeKind, serializer: KSerializer<*>?, indexing: Indexing, flags: Set<RefFlags>) :
    Attribute<T?>(name, false, kind, serializer, indexing, flags)

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, AttributeKind.VALUE, serializer, indexing, emptySet())
}

/** Base of [EntityType] and [Mixin]: declares the attributes owned by [E]. No companion object on purpose. */
abstract class EntityAttributes<E : Entity>(val entityName: String) {
  inner class Required<T>(name: String, kind: AttributeKind, serializer: KSerializer<*>?, indexing: Indexing, flags: Set<RefFlags>) :
    Attributes.Required<T>("$entityName/$name", kind, serializer, indexing, flags), OwnedAttribute<E, T>

  inner class Optional<T>(name: String, kind: AttributeKind, serializer: KSerializer<*>?, indexing: Indexing, flags: Set<RefFlags>) :
    Attributes.Optional<T>("$entityName/$name", kind, serializer, indexing, flags), OwnedAttribute<E, T?>

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, AttributeKind.VALUE, serializer, indexing, emptySet())

  fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, AttributeKind.VALUE, serializer, indexing, emptySet())

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, AttributeKind.REF, null, Indexing.NOT_INDEXED, flags.toSet())

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, AttributeKind.REF, null, Indexing.NOT_INDEXED, flags.toSet())

  fun <T> requiredTransient(name: String): Required<T> =
    Required(name, AttributeKind.TRANSIENT, null, Indexing.NOT_INDEXED, emptySet())

  /** The same as the one-argument form; [O] names the owner explicitly. */
  @JvmName("requiredTransientOwned")
  fun <O : Entity, T> requiredTransient(name: String): Required<T> =
    Required(name, AttributeKind.TRANSIENT, null, Indexing.NOT_INDEXED, emptySet())

  fun <T : Any> optionalTransient(name: String): Optional<T> =
    Optional(name, AttributeKind.TRANSIENT, null, Indexing.NOT_INDEXED, emptySet())
}

/** Companion base of entity interfaces that carry shared attributes. */
abstract class Mixin<E : Entity>(val kClass: KClass<E>) : EntityAttributes<E>(kClass.simpleName ?: "mixin")

/** Companion base of an entity class. */
abstract class EntityType<E : Entity>(val kClass: KClass<E>, val constructor: (EID) -> E, vararg val mixins: Mixin<*>) :
  EntityAttributes<E>(kClass.simpleName ?: "entity") {

  private val instances = java.util.concurrent.ConcurrentHashMap<EID, E>()

  /** The one instance of the entity [eid]: entities compare by identity, as the host's do. */
  fun instance(eid: EID): E = instances.getOrPut(eid) { constructor(eid) }

  fun all(): List<E> = Db.readState().all(this)

  fun single(): E = all().single()

  fun singleOrNull(): E? = all().singleOrNull()

  override fun toString(): String = entityName
}

/** The block of `new(Type) { ... }`: `it[attr] = v`, `this[attr] = v`, `set(attr, v)`. */
class EntityBuilder<E : Entity> internal constructor(internal val values: MutableMap<Attribute<*>, Any?>) {
  operator fun <T> set(attribute: Attribute<T>, value: T) {
    values[attribute] = value
  }
}

/** The result of one committed transaction: the entities it created, changed or deleted. */
class Change(val changedEntities: Set<EID>, val version: Long)

/** A transaction. Only one runs at a time; reads inside it see its own writes. */
interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit = {}): E

  fun <E : Entity> EntityType<E>.new(dummy: Unit = Unit, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit = {}): E

  operator fun <T> set(entity: Entity, attribute: Attribute<T>, value: T)

  /** `e[attr] = v` and, inside `fun ChangeScope.x()` members of an entity, `set(attr, v)`. */
  operator fun <R, T> R.set(attribute: Attribute<T>, value: T) where R : Any, R : Entity

  fun delete(entity: Entity)

  fun exists(entity: Entity): Boolean

  fun <E : Entity, T> upsert(type: EntityType<E>, attribute: Attribute<T>, value: T, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit = {}): E
}

// ---- reads (top level; inside a transaction they see the transaction's state) ----

operator fun <T> Entity.get(attribute: Attribute<T>): T = getAttribute(attribute)

fun <T> Entity.getRequired(attribute: Attribute<T>): T = getAttribute(attribute)

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getOptional(attribute: Attribute<T>): T? = Db.readState().value(eid, attribute).getOrNull() as T?

fun Entity.exists(): Boolean = Db.readState().exists(eid)

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

@JvmName("entityOf")
fun <E : Entity, T> entity(attribute: OwnedAttribute<E, T>, value: T): E? = attribute.entity(value)

fun <E : Entity, T> OwnedAttribute<E, T>.entity(value: T): E? {
  val found = Db.readState().lookup(this as Attribute<*>, value)
  check(found.size <= 1) { "more than one entity with $this = $value" }
  @Suppress("UNCHECKED_CAST")
  return found.firstOrNull() as E?
}

@JvmName("entitiesOf")
fun <E : Entity, T> entities(attribute: OwnedAttribute<E, T>, value: T): Set<E> = attribute.entities(value)

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> OwnedAttribute<E, T>.entities(value: T): Set<E> = Db.readState().lookup(this as Attribute<*>, value).toSet() as Set<E>

fun <E : Entity, T> OwnedAttribute<E, T>.entityOnNonUniqueAttribute(value: T): E? = entities(value).firstOrNull()

internal fun <T> Entity.getAttribute(attribute: Attribute<T>): T {
  val state = Db.readState()
  val found = state.value(eid, attribute)
  if (found.isSuccess) {
    @Suppress("UNCHECKED_CAST")
    return found.getOrNull() as T
  }
  if (!attribute.required) {
    @Suppress("UNCHECKED_CAST")
    return null as T
  }
  if (!state.exists(eid)) {
    throw EntityDoesNotExistException("$this does not exist (reading $attribute)")
  }
  throw IllegalStateException("required attribute $attribute of $this was never set")
}

class EntityDoesNotExistException(message: String) : IllegalStateException(message)

// ---- store ----

/** One immutable version of the database. Ref values are stored as the referenced entity. */
class DbState internal constructor(
  internal val values: PersistentMap<EID, PersistentMap<Attribute<*>, Any?>>,
  internal val types: PersistentMap<EID, EntityType<*>>,
  internal val byType: PersistentMap<EntityType<*>, PersistentSet<EID>>,
  internal val index: PersistentMap<Attribute<*>, PersistentMap<Any?, PersistentSet<EID>>>,
  internal val cascades: PersistentMap<EID, PersistentSet<EID>>,
  internal val nextEid: EID,
  val version: Long,
) {
  fun exists(eid: EID): Boolean = types.containsKey(eid)

  fun entity(eid: EID): Entity? = types[eid]?.instance(eid)

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): List<E> = byType[type].orEmpty().sorted().map { type.instance(it) }

  /** The value, or a failure when the attribute is not set. */
  fun value(eid: EID, attribute: Attribute<*>): Result<Any?> {
    val attrs = values[eid] ?: return Result.failure(NoSuchElementException())
    return if (attrs.containsKey(attribute)) Result.success(attrs[attribute]) else Result.failure(NoSuchElementException())
  }

  fun lookup(attribute: Attribute<*>, value: Any?): List<Entity> {
    val eids = if (attribute.indexed) {
      index[attribute]?.get(indexKey(value)).orEmpty().sorted()
    }
    else {
      values.entries.filter { (_, attrs) -> attrs.containsKey(attribute) && attrs[attribute] == value }.map { it.key }.sorted()
    }
    return eids.mapNotNull { entity(it) }
  }

  internal fun copy(
    values: PersistentMap<EID, PersistentMap<Attribute<*>, Any?>> = this.values,
    types: PersistentMap<EID, EntityType<*>> = this.types,
    byType: PersistentMap<EntityType<*>, PersistentSet<EID>> = this.byType,
    index: PersistentMap<Attribute<*>, PersistentMap<Any?, PersistentSet<EID>>> = this.index,
    cascades: PersistentMap<EID, PersistentSet<EID>> = this.cascades,
    nextEid: EID = this.nextEid,
    version: Long = this.version,
  ) = DbState(values, types, byType, index, cascades, nextEid, version)

  companion object {
    internal val EMPTY = DbState(persistentHashMapOf(), persistentHashMapOf(), persistentHashMapOf(), persistentHashMapOf(), persistentHashMapOf(), 1, 0)

    internal fun indexKey(value: Any?): Any? = if (value is Entity) value.eid else value
  }
}

/**
 * The database of the process. [transact] runs one transaction at a time (a lock); reads outside a
 * transaction see the last committed state; listeners and [versions] see every commit.
 */
object Db {
  private val lock = ReentrantLock()
  private val currentTx = ThreadLocal<Tx?>()
  private val listeners = CopyOnWriteArrayList<(Change) -> Unit>()
  private val versionFlow = MutableStateFlow(0L)

  @Volatile
  var committed: DbState = DbState.EMPTY
    private set

  /** The committed version; collect it to re-evaluate reactive reads after each commit. */
  val versions: StateFlow<Long> get() = versionFlow

  private val pinned = ThreadLocal<DbState?>()

  /** The state seen by reads on this thread: the running transaction's, else the one [snapshot] holds, else the committed one. */
  fun readState(): DbState = currentTx.get()?.state ?: pinned.get() ?: committed

  /** Runs [f] with the reads of this thread outside transactions seeing one committed state (a render sees one version). */
  fun <T> snapshot(f: () -> T): T {
    if (pinned.get() != null) return f()
    pinned.set(committed)
    try {
      return f()
    }
    finally {
      pinned.set(null)
    }
  }

  /** The running transaction on this thread, if any. */
  fun currentChangeScope(): ChangeScope? = currentTx.get()

  /** Forgets every entity (a new host, e.g. for the next test). */
  fun reset() {
    lock.withLock { committed = DbState.EMPTY.copy(nextEid = committed.nextEid, version = committed.version + 1) }
    versionFlow.value = committed.version
  }

  fun addListener(listener: (Change) -> Unit): () -> Unit {
    listeners.add(listener)
    return { listeners.remove(listener) }
  }

  fun <T> transact(f: (ChangeScope) -> T): T = transactWithChange(f).first

  /** Runs [f] as one transaction (nested calls join the running one) and returns its value and [Change]. */
  fun <T> transactWithChange(f: (ChangeScope) -> T): Pair<T, Change> {
    currentTx.get()?.let { tx -> return f(tx) to Change(emptySet(), tx.state.version) }
    val change: Change
    val result: T
    lock.withLock {
      val tx = Tx(committed)
      currentTx.set(tx)
      try {
        result = f(tx)
      }
      finally {
        currentTx.set(null)
      }
      if (tx.touched.isEmpty()) {
        return result to Change(emptySet(), committed.version)
      }
      val newState = tx.state.copy(version = committed.version + 1)
      committed = newState
      change = Change(tx.touched.toSet(), newState.version)
    }
    versionFlow.value = change.version
    for (listener in listeners) {
      runCatching { listener(change) }
    }
    return result to change
  }
}

internal class Tx(var state: DbState) : ChangeScope {
  val touched = HashSet<EID>()

  override fun <E : Entity> new(type: EntityType<E>, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit): E {
    val builder = EntityBuilder<E>(LinkedHashMap())
    builder.build(builder)
    val eid = state.nextEid
    state = state.copy(
      nextEid = eid + 1,
      types = state.types.put(eid, type),
      values = state.values.put(eid, persistentMapOf()),
      byType = state.byType.put(type, (state.byType[type] ?: persistentSetOf()).add(eid)),
    )
    touched.add(eid)
    for ((attribute, value) in builder.values) {
      write(eid, attribute, value)
    }
    return type.instance(eid)
  }

  override fun <E : Entity> EntityType<E>.new(dummy: Unit, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit): E =
    new(this, build)

  override fun <T> set(entity: Entity, attribute: Attribute<T>, value: T) {
    require(state.exists(entity.eid)) { "$entity does not exist (writing $attribute)" }
    write(entity.eid, attribute, value)
  }

  override fun <R, T> R.set(attribute: Attribute<T>, value: T) where R : Any, R : Entity {
    set(this, attribute, value)
  }

  override fun exists(entity: Entity): Boolean = state.exists(entity.eid)

  override fun <E : Entity, T> upsert(type: EntityType<E>, attribute: Attribute<T>, value: T, build: EntityBuilder<E>.(EntityBuilder<E>) -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val existing = state.lookup(attribute, value).firstOrNull { state.types[it.eid] == type } as E?
    if (existing == null) {
      return new(type) { b -> b[attribute] = value; b.build(b) }
    }
    val builder = EntityBuilder<E>(LinkedHashMap())
    builder.build(builder)
    for ((a, v) in builder.values) {
      write(existing.eid, a, v)
    }
    return existing
  }

  override fun delete(entity: Entity) {
    val queue = ArrayDeque(listOf(entity.eid))
    val doomed = LinkedHashSet<EID>()
    while (queue.isNotEmpty()) {
      val eid = queue.removeFirst()
      if (!state.exists(eid) || !doomed.add(eid)) continue
      // children linked by cascadeDelete and entities referencing this one with CASCADE_DELETE_BY or a required reference
      state.cascades[eid]?.let { queue.addAll(it) }
      for ((attribute, byValue) in state.index) {
        if (attribute.kind == AttributeKind.REF && (RefFlags.CASCADE_DELETE_BY in attribute.flags || attribute.required)) {
          byValue[eid]?.let { queue.addAll(it) }
        }
      }
      // entities this one references with CASCADE_DELETE
      for ((attribute, value) in state.values[eid].orEmpty()) {
        if (attribute.kind == AttributeKind.REF && RefFlags.CASCADE_DELETE in attribute.flags && value is Entity) {
          queue.add(value.eid)
        }
      }
    }
    for (eid in doomed) {
      retract(eid)
    }
  }

  private fun retract(eid: EID) {
    val attrs = state.values[eid].orEmpty()
    for (attribute in attrs.keys) {
      unindex(eid, attribute, attrs[attribute])
    }
    // other entities' references to this one are removed
    for ((attribute, byValue) in state.index) {
      if (attribute.kind != AttributeKind.REF) continue
      for (referrer in byValue[eid].orEmpty()) {
        if (referrer != eid && state.exists(referrer)) {
          unindex(referrer, attribute, eid)
          state = state.copy(values = state.values.put(referrer, state.values[referrer]!!.remove(attribute)))
          touched.add(referrer)
        }
      }
    }
    val type = state.types[eid]!!
    state = state.copy(
      values = state.values.remove(eid),
      types = state.types.remove(eid),
      byType = state.byType.put(type, state.byType[type]!!.remove(eid)),
      cascades = state.cascades.remove(eid),
    )
    touched.add(eid)
  }

  internal fun write(eid: EID, attribute: Attribute<*>, value: Any?) {
    val attrs = state.values[eid]!!
    if (attrs.containsKey(attribute)) {
      if (attrs[attribute] == value) return
      unindex(eid, attribute, attrs[attribute])
    }
    if (value == null && !attribute.required) {
      state = state.copy(values = state.values.put(eid, attrs.remove(attribute)))
    }
    else {
      if (attribute.kind == AttributeKind.REF) {
        require(value is Entity && state.exists(value.eid)) { "$attribute: $value is not an existing entity" }
      }
      if (attribute.indexed) {
        val key = DbState.indexKey(value)
        val holders = state.index[attribute]?.get(key).orEmpty()
        check(!attribute.unique || holders.all { it == eid }) { "unique attribute $attribute = $value is already held by ${holders.first()}" }
        val byValue = state.index[attribute] ?: persistentHashMapOf()
        state = state.copy(index = state.index.put(attribute, byValue.put(key, (byValue[key] ?: persistentSetOf()).add(eid))))
      }
      state = state.copy(values = state.values.put(eid, attrs.put(attribute, value)))
    }
    touched.add(eid)
  }

  private fun unindex(eid: EID, attribute: Attribute<*>, value: Any?) {
    if (!attribute.indexed) return
    val key = DbState.indexKey(value)
    val byValue = state.index[attribute] ?: return
    val holders = byValue[key] ?: return
    val rest = holders.remove(eid)
    state = state.copy(index = state.index.put(attribute, if (rest.isEmpty()) byValue.remove(key) else byValue.put(key, rest)))
  }

  /** Deleting [parent] deletes [child] too. */
  fun link(parent: Entity, child: Entity) {
    state = state.copy(cascades = state.cascades.put(parent.eid, (state.cascades[parent.eid] ?: persistentSetOf()).add(child.eid)))
    touched.add(parent.eid)
  }
}

/** Records that deleting [parent] deletes [child]; used by the kernel's `cascadeDelete`. */
fun ChangeScope.linkCascade(parent: Entity, child: Entity) {
  (this as? Tx ?: Db.currentChangeScope() as Tx).link(parent, child)
}
