// Stand-in for the host's fleet.util.bifurcan package: a persistent list and a persistent sorted map.
package fleet.util.bifurcan

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * A persistent list: every change returns a new list. [linear] and [forked] switch between the
 * mutable-in-place and the shared form in the original; here both are the same persistent value.
 */
class List<T> private constructor(private val items: PersistentList<T>) : Iterable<T> {
  constructor() : this(persistentListOf())

  fun size(): Long = items.size.toLong()

  fun isEmpty(): Boolean = items.isEmpty()

  fun last(): T = items.last()

  fun lastOrNull(): T? = items.lastOrNull()

  fun addLast(value: T): List<T> = List(items.add(value))

  fun removeLast(): List<T> = if (items.isEmpty()) this else List(items.removeAt(items.size - 1))

  fun linear(): List<T> = this

  fun forked(): List<T> = this

  override fun iterator(): Iterator<T> = items.iterator()

  override fun equals(other: Any?): Boolean = other is List<*> && other.items == items
  override fun hashCode(): Int = items.hashCode()
  override fun toString(): String = items.toString()
}

/** A persistent map sorted by [comparator]; [put] and [remove] return new maps. */
class SortedMap<K, V> private constructor(
  private val comparator: Comparator<in K>,
  private val tree: java.util.TreeMap<K, V>,
) : Map<K, V> by tree {
  constructor(comparator: Comparator<in K>) : this(comparator, java.util.TreeMap(comparator))

  fun put(key: K, value: V): SortedMap<K, V> =
    SortedMap(comparator, java.util.TreeMap<K, V>(comparator).also { it.putAll(tree); it[key] = value })

  fun remove(key: K): SortedMap<K, V> =
    if (!tree.containsKey(key)) this
    else SortedMap(comparator, java.util.TreeMap<K, V>(comparator).also { it.putAll(tree); it.remove(key) })

  override fun equals(other: Any?): Boolean = other is SortedMap<*, *> && other.tree == tree
  override fun hashCode(): Int = tree.hashCode()
  override fun toString(): String = tree.toString()
}
