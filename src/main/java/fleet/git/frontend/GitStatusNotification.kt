package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.NotificationButton
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.showNotification

/** How serious a [HasPaths] notification is. */
internal enum class NotificationKind { Error, Warning }

/**
 * A git notification about the paths of a repository (notifyStatusMayBeSlow): a title, an HTML
 * description and its buttons.
 */
internal class HasPaths(
  val notificationKind: NotificationKind,
  val titleText: String,
  val customActions: List<NotificationButton>,
  val descriptionText: String,
)

/**
 * Shows [notification] in the git category with its first button; an error stays until it is
 * dismissed.
 */
internal fun ChangeScope.notify(notification: HasPaths): NotificationEntity =
  showNotification(
    category = gitCategory,
    title = notification.titleText,
    icon = NotificationIcon.warning,
    message = notification.descriptionText,
    sticky = notification.notificationKind == NotificationKind.Error,
    action = notification.customActions.firstOrNull(),
  )
