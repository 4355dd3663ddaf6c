// Stand-in for the host's andel.intervals package: sets of intervals over text offsets, each with an id
// and a value, which move with text edits.
package andel.intervals

import andel.operation.Operation

/** The offsets [from, to] tagged with [id] and [data]; a greedy end grows with text inserted at it. */
data class Interval<K, out V>(
  val id: K,
  val from: Long,
  val to: Long,
  val greedyLeft: Boolean = false,
  val greedyRight: Boolean = false,
  val data: V,
)

interface IntervalsQuery<K, out V> {
  /** The intervals that intersect [from, to] (ends included), ordered by start. */
  fun query(from: Long, to: Long): List<Interval<K, V>>

  fun asIterable(): Iterable<Interval<K, V>>

  /** These intervals moved through [operation]. */
  fun edit(operation: Operation): IntervalsQuery<K, V>

  /** These intervals and [other]'s. */
  operator fun plus(other: IntervalsQuery<K, @UnsafeVariance V>): IntervalsQuery<K, V> =
    ListIntervals(asIterable() + other.asIterable(), dropCollapsed = (this as? ListIntervals<K, V>)?.dropCollapsed ?: true)
}

fun <K, V, R> IntervalsQuery<K, V>.mapValues(f: (V) -> R): IntervalsQuery<K, R> =
  ListIntervals(asIterable().map { Interval(it.id, it.from, it.to, it.greedyLeft, it.greedyRight, f(it.data)) },
                (this as? ListIntervals<K, V>)?.dropCollapsed ?: true)

interface Intervals<K, out V> : IntervalsQuery<K, V> {
  override fun edit(operation: Operation): Intervals<K, V>

  /** Makes interval sets with one policy. */
  class Factory<K, V> internal constructor(private val dropCollapsed: Boolean) {
    fun fromIntervals(intervals: Iterable<Interval<K, V>>): Intervals<K, V> = ListIntervals(intervals, dropCollapsed)

    fun empty(): Intervals<K, V> = ListIntervals(emptyList(), dropCollapsed)
  }

  companion object {
    /** Intervals that an edit collapses to nothing are dropped. */
    fun <K, V> droppingCollapsed(): Factory<K, V> = Factory(true)

    fun <K, V> keepingCollapsed(): Factory<K, V> = Factory(false)
  }
}

internal class ListIntervals<K, V>(intervals: Iterable<Interval<K, V>>, val dropCollapsed: Boolean) : Intervals<K, V> {
  private val list: List<Interval<K, V>> = intervals.sortedWith(compareBy({ it.from }, { it.to }))

  override fun query(from: Long, to: Long): List<Interval<K, V>> = list.filter { it.from <= to && it.to >= from }

  override fun asIterable(): Iterable<Interval<K, V>> = list

  override fun edit(operation: Operation): Intervals<K, V> =
    ListIntervals(list.mapNotNull {
      val from = operation.transformOffset(it.from, greedy = !it.greedyLeft)
      val to = operation.transformOffset(it.to, greedy = it.greedyRight)
      if (dropCollapsed && it.from < it.to && from >= to) null
      else Interval(it.id, from, maxOf(from, to), it.greedyLeft, it.greedyRight, it.data)
    }, dropCollapsed)

  override fun toString(): String = list.toString()
}
