// Stand-in for the host's fleet.util package: ids (UID), an enum set, a priority queue and small helpers
// used by the plugin.
package fleet.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.atomic.AtomicLong

/** A unique id, kept as its string form. */
class UID(val id: String) {
  override fun equals(other: Any?): Boolean = other is UID && other.id == id
  override fun hashCode(): Int = id.hashCode()
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())

    fun serializer(): KSerializer<UID> = UIDSerializer
  }
}

private object UIDSerializer : KSerializer<UID> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
  override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
}

/** An immutable set of enum constants, kept in declaration order. */
class EnumSet<T : Enum<T>>(elements: Collection<T>) : Set<T> by elements.sortedBy({ it.ordinal }).toSet() {
  override fun equals(other: Any?): Boolean = other is Set<*> && other.size == size && other.containsAll(this)
  override fun hashCode(): Int = sumOf { it.hashCode() }
  override fun toString(): String = joinToString(prefix = "[", postfix = "]")

  companion object {
    fun <T : Enum<T>> of(vararg elements: T): EnumSet<T> = EnumSet(elements.toList())

    fun <T : Enum<T>> noneOf(): EnumSet<T> = EnumSet(emptyList())
  }
}

fun <T : Enum<T>> enumSetOf(vararg elements: T): EnumSet<T> = EnumSet(elements.toList())

/** A mutable priority queue ordered by [comparator] (smallest first). */
class PriorityQueue<T>(comparator: (T, T) -> Int) : java.util.PriorityQueue<T>(Comparator(comparator))

fun incrementAndGet(counter: AtomicLong): Long = counter.incrementAndGet()

fun <T : Comparable<T>> max(a: T, b: T): T = if (a >= b) a else b

/** The only element, null when there is none; fails when there are several. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val iterator = iterator()
  if (!iterator.hasNext()) return null
  val single = iterator.next()
  require(!iterator.hasNext()) { "Collection contains more than one element" }
  return single
}
