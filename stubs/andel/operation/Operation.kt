// Stand-in for the host's andel.operation package: a text edit as a sequence of replacements, which
// applies to a text, shifts offsets and composes.
package andel.operation

import andel.text.Text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Replaces [deleted] at [offset] with [inserted]; offsets refer to the text the previous replacements produced. */
data class Replacement(val offset: Long, val deleted: String, val inserted: String)

class Operation(val replacements: List<Replacement>) {
  companion object {
    val EMPTY: Operation = Operation(emptyList())

    fun replace(offset: Long, deleted: String, inserted: String): Operation = Operation(listOf(Replacement(offset, deleted, inserted)))

    fun serializer(): KSerializer<Operation> = OperationSerializer
  }

  fun apply(text: Text): Text {
    val sb = StringBuilder(text.toString())
    for (r in replacements) {
      sb.replace(r.offset.toInt(), r.offset.toInt() + r.deleted.length, r.inserted)
    }
    return Text.fromString(sb.toString())
  }

  /** Where [offset] of the text before this operation lands after it; [greedy] keeps an offset at an insertion point after the insertion. */
  fun transformOffset(offset: Long, greedy: Boolean = false): Long {
    var o = offset
    for (r in replacements) {
      val end = r.offset + r.deleted.length
      o = when {
        o < r.offset -> o
        o > end -> o - r.deleted.length + r.inserted.length
        o == end && r.offset < end -> r.offset + r.inserted.length
        o == r.offset -> if (greedy) r.offset + r.inserted.length else r.offset
        else -> r.offset
      }
    }
    return o
  }

  fun isEmpty(): Boolean = replacements.isEmpty()

  override fun equals(other: Any?): Boolean = other is Operation && other.replacements == replacements

  override fun hashCode(): Int = replacements.hashCode()

  override fun toString(): String = "Operation($replacements)"
}

/** [first] followed by [second]. */
fun compose(first: Operation, second: Operation): Operation = Operation(first.replacements + second.replacements)

private object OperationSerializer : KSerializer<Operation> {
  private val delegate = ListSerializer(String.serializer())
  override val descriptor: SerialDescriptor = delegate.descriptor

  override fun serialize(encoder: Encoder, value: Operation) {
    encoder.encodeSerializableValue(delegate, value.replacements.flatMap { listOf(it.offset.toString(), it.deleted, it.inserted) })
  }

  override fun deserialize(decoder: Decoder): Operation =
    Operation(decoder.decodeSerializableValue(delegate).chunked(3).map { Replacement(it[0].toLong(), it[1], it[2]) })
}
