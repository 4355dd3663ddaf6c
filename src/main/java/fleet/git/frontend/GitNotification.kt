/*
 * Builds Git notifications inside a ChangeScope. Success notifications carry the trimmed combined
 * output, and error notifications carry a warning icon and optional details. The GitOutput error
 * overload first turns the output into readable text with getErrorNotificationText, then hands it
 * to the message overload for trimming and blank removal. Problem notifications use a separate
 * category, so an existing one can be found by an entity lookup.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.frontend.notifications.NotificationButton
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.NotificationLink
import fleet.frontend.notifications.showNotification
import fleet.git.common.GitOutput

import org.jetbrains.annotations.Nls

val gitCategory = NotificationCategory(id = NotificationCategoryId("git"), title = "Git")

/**
 * Its own id lets createGitProblemNotification find existing problem notifications apart from
 * those in gitCategory, even though both titles read "Git".
 */
val GitProblemCategory = NotificationCategory(
  id = NotificationCategoryId("gitProblem"),
  title = "Git",
)

/**
 * A single link becomes a one-element list, and a null link leaves links null. The message is
 * trimmed but, unlike in the error overloads, a blank one is kept.
 */
fun ChangeScope.createGitNotification(
  @Nls(capitalization = Nls.Capitalization.Sentence) title: String,
  output: GitOutput? = null,
  action: NotificationButton? = null,
  linkAction: NotificationLink? = null,
): NotificationEntity =
  showNotification(category = gitCategory,
                   title = title,
                   icon = NotificationIcon.success,
                   message = output?.combinedOutput()?.trim(),
                   action = action,
                   links = linkAction?.let(::listOf))

/**
 * Shows a warning with a title and no details; it stays sticky unless told otherwise.
 */
fun ChangeScope.createGitErrorNotification(
  @Nls(capitalization = Nls.Capitalization.Sentence) title: String,
  sticky: Boolean = true,
): NotificationEntity =
  showNotification(category = gitCategory,
                   title = title,
                   icon = NotificationIcon.warning,
                   sticky = sticky)

/**
 * @param message details to show in the notification; it is trimmed, and a blank one shows no details
 */
fun ChangeScope.createGitErrorNotification(
  @Nls(capitalization = Nls.Capitalization.Sentence) title: String,
  message: String?,
  sticky: Boolean = true,
): NotificationEntity =
  showNotification(category = gitCategory,
                   title = title,
                   icon = NotificationIcon.warning,
                   message = message?.trim()?.ifBlank { null },
                   sticky = sticky)


/**
 * @param output to extract the error message from, to fill the notification with
 */
fun ChangeScope.createGitErrorNotification(
  @Nls(capitalization = Nls.Capitalization.Sentence) caption: String,
  output: GitOutput?,
  sticky: Boolean = true,
): NotificationEntity =
  createGitErrorNotification(caption, output?.getErrorNotificationText(), sticky)

/**
 * A blank message shows no details. When a problem notification already exists, nothing is shown
 * and no entity is returned.
 */
fun ChangeScope.createGitProblemNotification(message: String) {
  // Only one such notification is shown at a time
  if (NotificationEntity.categoryAttr.entities(GitProblemCategory.id).isEmpty()) {
    showNotification(
      category = GitProblemCategory,
      title = "Cannot execute git command",
      icon = NotificationIcon.warning,
      message = message.ifBlank { null },
    )
  }
}


/**
 * Cuts the error message in notification prefixes `fatal:`, `error:` and `hint:`
 */
private fun GitOutput.getErrorNotificationText(): String {
  val combinedOutput = this.combinedOutput()
  // Each range covers a prefix with its colon and space; text before the first prefix is dropped.
  val prefixRanges = "(fatal|error|hint): "
    .toRegex()
    .findAll(combinedOutput)
    .map { it.range }
    .toList()

  val errorNotificationMessage = StringBuilder()
  val errorNotificationHints = StringBuilder()
  val codeBlockInHint = StringBuilder()

  // A segment runs from one prefix to the next, or to the end; "error: a\nhint: b\n" gives "error:
  // a\n" and "hint: b\n".
  prefixRanges.indices.forEach { i ->
    val end = if (i + 1 < prefixRanges.size) prefixRanges[i + 1].first else combinedOutput.length
    val message = combinedOutput.substring(prefixRanges[i].first, end)

    when {
      // Only the start is trimmed, so each fatal or error text keeps its trailing newline and the
      // texts stay on separate lines.
      message.startsWith("fatal:") -> errorNotificationMessage.append(message.removePrefix("fatal:").trimStart())
      message.startsWith("error:") -> errorNotificationMessage.append(message.removePrefix("error:").trimStart())
      message.startsWith("hint:") -> {
        // trimEnd drops the newline, so a bare "hint: \n" becomes empty and adds a paragraph break
        // below.
        val errorNotificationHint = message.removePrefix("hint: ").trimEnd()
        // A hint indented by two spaces is treated as a code line and collected until the next
        // plain hint or the end of the output.
        if (errorNotificationHint.startsWith("  ")) {
          codeBlockInHint.append(errorNotificationHint).append('\n')
        }
        else {
          if (codeBlockInHint.isNotEmpty()) {
            // A finished code block is set off by blank lines before the next plain hint.
            errorNotificationHints.append('\n').append(codeBlockInHint).append('\n')
            codeBlockInHint.clear()
          }
          if (errorNotificationHint.isEmpty()) {
            errorNotificationHints.append('\n')
          }
          else {
            // Plain hints are joined by spaces into one paragraph.
            errorNotificationHints.append(errorNotificationHint + " ")
          }
        }
      }
    }
  }
  // A code block still open at the end of the output is flushed here.
  if (codeBlockInHint.isNotEmpty()) {
    errorNotificationHints.append('\n').append(codeBlockInHint)
  }
  // Fallback to the entire message if the items are empty
  return if (errorNotificationMessage.isEmpty() && errorNotificationHints.isEmpty()) {
    // This covers output with no prefixes, which is returned untrimmed; the caller trims it.
    combinedOutput
  }
  else {
    // For example, "error: failed to push\nhint: Updates were rejected\n" becomes "Failed to
    // push\n\nUpdates were rejected ".
    val messagePart = errorNotificationMessage.toString().replaceFirstChar { it.titlecase() }
    "$messagePart\n$errorNotificationHints"
  }
}
