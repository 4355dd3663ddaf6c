/*
 * A document component entity that keeps a diff editor's markup and an accumulated edit operation
 * in step with the document's text. asComponent wraps the entity in a DocumentComponent whose edit
 * callback shifts the markup intervals and composes the stored operation.
 */
package fleet.git.frontend

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.operation.Operation
import andel.operation.compose
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.DocumentComponentEntity

data class DiffEditorDynamicData(override val eid: Int) : DocumentComponentEntity<DocumentComponent> {
  companion object : EntityType<DiffEditorDynamicData>(DiffEditorDynamicData::class, ::DiffEditorDynamicData, DocumentComponentEntity) {
    val markupAttr = requiredTransient<DiffEditorMarkupState>("state")
    val operationAttr = requiredValue<Operation>("operation", Operation.serializer())
  }

  /**
   * Built from the entity id, so each entity gives its own distinct key.
   */
  data class Key(val eid: Int) : DocumentComponentKey<DocumentComponent>

  override val key: DocumentComponentKey<DocumentComponent>
    get() = Key(eid)

  val markup: DiffEditorMarkupState by markupAttr
  val operation: Operation by operationAttr

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    // Captured so the returned component writes through the change scope passed to asComponent.
    val scope = changeScope
    val componentEntity = this
    return object : DocumentComponent {
      // Shifts the stored markup through the edit and accumulates the edit into the stored operation.
      override fun edit(before: Text, after: Text, edit: Operation) {
        val data = componentEntity
        data.apply {
          scope.set(data, markupAttr, DiffEditorMarkupState(
            markup.markup.edit(edit),
            markup.interlines.edit(edit),
            markup.widgets.edit(edit)))

          // The stored operation comes first and the new edit second, so the result covers every
          // edit made since the operation was set.
          scope.set(data, operationAttr, compose(operation, edit))
        }
      }
    }
  }
}
