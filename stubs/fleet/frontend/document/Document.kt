// Stand-in for the host's fleet.frontend.document package: editing a document in a transaction, and
// document ranges in which markup is disabled (kept in step with every edit).
package fleet.frontend.document

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.editor.MutableDocument
import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.editDocument

/** Edits [this] document in [scope]: every edit of [f] changes the document's text and reaches its components. */
fun DocumentEntity.mutate(scope: ChangeScope, f: MutableDocument.() -> Unit) {
  val document = this
  object : MutableDocument {
    override val text: Text get() = document.text

    override fun edit(operation: Operation) {
      scope.editDocument(document, operation)
    }
  }.f()
}

/** Ranges of a document in which markup is not shown. */
data class DisabledRanges(val ranges: List<TextRange>) {
  /** The same ranges after [operation]. */
  fun edit(operation: Operation): DisabledRanges =
    DisabledRanges(ranges.map { TextRange(operation.transformOffset(it.start), operation.transformOffset(it.end, greedy = true)) })
}

/**
 * Disables markup of its document (`DocumentComponentEntity.documentAttr`) in [disabledRanges]; markup
 * for which [disableFilter] holds is hidden there. The ranges follow every edit of the document.
 */
data class DisabledMarkupIntervals(override val eid: EID) : DocumentComponentEntity<DocumentComponent> {
  companion object : EntityType<DisabledMarkupIntervals>(DisabledMarkupIntervals::class, ::DisabledMarkupIntervals, DocumentComponentEntity) {
    val disabledRangesAttr = requiredTransient<DisabledRanges>("disabledRanges")
    val disableFilterAttr = requiredTransient<(Any?) -> Boolean>("disableFilter")
  }

  val disabledRanges: DisabledRanges by disabledRangesAttr
  val disableFilter: (Any?) -> Boolean by disableFilterAttr

  override val key: DocumentComponentKey<DocumentComponent> get() = DisabledMarkupKey

  override fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {
    override fun edit(before: Text, after: Text, edit: Operation) {
      changeScope[this@DisabledMarkupIntervals, disabledRangesAttr] = disabledRanges.edit(edit)
    }
  }
}

private object DisabledMarkupKey : DocumentComponentKey<DocumentComponent>
