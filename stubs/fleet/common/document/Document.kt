// Stand-in for the host's fleet.common.document package: document, file and editor entities, document
// components that follow every edit, and the auto-save setting.
package fleet.common.document

import andel.editor.DocumentComponent
import andel.editor.DocumentComponentKey
import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.common.settings.SettingsKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The text of a document; edit it with [editDocument] so that its components follow. */
data class DocumentEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredTransient<Text>("text")
  }

  val text: Text by textAttr
}

/** A document loaded from a file; [savedText] is the text last read from or written to the file. */
data class DocumentFileEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr = requiredValue("fileAddress", fleet.api.FileAddress.serializer(), Indexing.UNIQUE)
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE)
    val savedTextAttr = requiredTransient<Text>("savedText")
  }

  val fileAddress: fleet.api.FileAddress by fileAddressAttr
  val document: DocumentEntity by documentAttr
  val savedText: Text by savedTextAttr
}

val DocumentFileEntity.isDirty: Boolean
  get() = document.text != savedText

@get:JvmName("documentFileEntityOf")
val DocumentEntity.documentFileEntity: DocumentFileEntity?
  get() = getDocumentFileEntity(this)

fun getDocumentFileEntity(document: DocumentEntity): DocumentFileEntity? =
  entities(DocumentFileEntity.documentAttr, document).firstOrNull()

/** An editor showing [document] in [window] (editors of diffs made in a transaction have no window). */
data class EditorEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document")
    val windowAttr = optionalRef<fleet.frontend.layout.WindowEntity>("window", RefFlags.CASCADE_DELETE_BY)
  }

  val document: DocumentEntity by documentAttr
  val window: fleet.frontend.layout.WindowEntity
    get() = this[windowAttr] ?: error("$this is not shown in a window")
}

/** An entity attached to a document that gets every edit of it through [asComponent]. */
interface DocumentComponentEntity<C : DocumentComponent> : Entity {
  companion object : Mixin<DocumentComponentEntity<*>>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("documentComponentDocument", RefFlags.CASCADE_DELETE_BY)
  }

  val key: DocumentComponentKey<C>

  fun asComponent(changeScope: ChangeScope): C
}

/** Applies [operation] to [document] and passes it to every component of the document. */
fun ChangeScope.editDocument(document: DocumentEntity, operation: Operation) {
  val before = document.text
  val after = operation.apply(before)
  set(document, DocumentEntity.textAttr, after)
  entities(DocumentComponentEntity.documentAttr, document).forEach { component ->
    (component as DocumentComponentEntity<*>).asComponent(this).edit(before, after, operation)
  }
}

enum class AutoSaveState {
  OFF, ON;

  companion object {
    fun serializer(): KSerializer<AutoSaveState> = AutoSaveStateSerializer
  }
}

private object AutoSaveStateSerializer : KSerializer<AutoSaveState> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.common.document.AutoSaveState", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: AutoSaveState) = encoder.encodeString(value.name)

  override fun deserialize(decoder: Decoder): AutoSaveState = AutoSaveState.valueOf(decoder.decodeString())
}

val autoSaveSettingKey: SettingsKey<AutoSaveState> = SettingsKey("autoSave", AutoSaveState.OFF, AutoSaveState.serializer(), false)
