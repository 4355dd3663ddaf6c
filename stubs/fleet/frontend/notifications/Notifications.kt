// Stand-in for the host's fleet.frontend.notifications package: notification categories the plugin
// registers and the notifications it shows, kept as entities (deleting one dismisses it) and in a log.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Collections

data class NotificationCategoryId(val id: String) {
  companion object {
    fun serializer(): KSerializer<NotificationCategoryId> = NotificationCategoryIdSerializer
  }
}

private object NotificationCategoryIdSerializer : KSerializer<NotificationCategoryId> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.frontend.notifications.NotificationCategoryId", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: NotificationCategoryId) = encoder.encodeString(value.id)
  override fun deserialize(decoder: Decoder): NotificationCategoryId = NotificationCategoryId(decoder.decodeString())
}

data class NotificationCategory(val id: NotificationCategoryId, val title: String)

/** Registers a category (recorded under "notificationCategory"). */
fun ContributionScope.notificationCategory(category: NotificationCategory) {
  register("notificationCategory", category)
}

@Suppress("EnumEntryName")
enum class NotificationIcon { info, success, warning }

/** A button of a notification; [onClick] runs when it is pressed. */
open class NotificationButton(val text: String, val onClick: () -> Unit) {
  override fun toString(): String = "[$text]"
}

class NotificationButtonSecondary(text: String, onClick: () -> Unit) : NotificationButton(text, onClick)

/** A link under a notification's message. */
sealed class NotificationLink(val text: String)

class NotificationLinkDefault(text: String, val onClick: () -> Unit) : NotificationLink(text) {
  override fun toString(): String = "<$text>"
}

class NotificationLinkExternal(text: String, val url: String) : NotificationLink(text) {
  override fun toString(): String = "<$text: $url>"
}

/** A shown notification. */
data class NotificationEntity(override val eid: EID) : Entity {
  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val categoryAttr = requiredValue("category", NotificationCategoryId.serializer(), Indexing.INDEXED)
    val titleAttr = requiredValue("title", String.serializer())
    val messageAttr = optionalValue("message", String.serializer())
    val iconAttr = requiredTransient<NotificationIcon>("icon")
    val stickyAttr = requiredValue("sticky", Boolean.serializer())
    val actionAttr = optionalTransient<NotificationButton>("action")
    val linksAttr = requiredTransient<List<NotificationLink>>("links")
  }

  val category: NotificationCategoryId by categoryAttr
  val title: String by titleAttr
  val message: String? by messageAttr
  val icon: NotificationIcon by iconAttr
  val sticky: Boolean by stickyAttr
  val action: NotificationButton? by actionAttr
  val links: List<NotificationLink> by linksAttr

  override fun toString(): String = runCatching {
    buildString {
      append("[${icon.name}] $title")
      message?.let { append(": ").append(it) }
      action?.let { append(' ').append(it) }
      links.forEach { append(' ').append(it) }
    }
  }.getOrElse { "NotificationEntity($eid)" }
}

/** Every notification shown in this process, as text, in order (dismissed ones included). */
val notificationLog: MutableList<String> = Collections.synchronizedList(ArrayList())

fun ChangeScope.showNotification(
  category: NotificationCategory,
  title: String,
  icon: NotificationIcon = NotificationIcon.info,
  message: String? = null,
  sticky: Boolean = false,
  action: NotificationButton? = null,
  links: List<NotificationLink>? = null,
): NotificationEntity {
  val notification = new(NotificationEntity) {
    it[NotificationEntity.categoryAttr] = category.id
    it[NotificationEntity.titleAttr] = title
    it[NotificationEntity.messageAttr] = message
    it[NotificationEntity.iconAttr] = icon
    it[NotificationEntity.stickyAttr] = sticky
    it[NotificationEntity.actionAttr] = action
    it[NotificationEntity.linksAttr] = links.orEmpty()
  }
  notificationLog.add("${category.title}: [${icon.name}] $title" + (message?.let { ": $it" } ?: ""))
  return notification
}
