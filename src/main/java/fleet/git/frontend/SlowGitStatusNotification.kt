/*
 * Builds the notice shown when Git status for a repository may be slow. Invoked with a
 * ChangeScope, it writes text that names the worktree path, formatted with the user home. The text
 * then either asks for a Git update or lists the options text. When no update is needed, a button
 * and a link each start a saga that applies optionsToSet, either to this root or globally.
 * Otherwise only a documentation link is offered.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.NotificationButtonSecondary
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.NotificationLinkDefault
import fleet.frontend.notifications.NotificationLinkExternal
import fleet.frontend.notifications.showNotification
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

/**
 * Implementing a function from ChangeScope to NotificationEntity lets an instance be passed
 * wherever such a notification builder is expected.
 */
internal class SlowGitStatusNotification(private val needUpdateGit: Boolean,
                                         private val pluginScope: PluginScope,
                                         private val repository: RepositoryEntity,
                                         private val optionsToSet: HashMap<String, String>,
                                         private val situation: GitSituation) : (ChangeScope) -> NotificationEntity {
  override fun invoke(changeScope: ChangeScope): NotificationEntity {
    val text = buildString {
      append("Git status for repository at ")
      append(repository.worktree.path.toStringPretty(situation.userHome))
      append(" may be slow.")
      append("\n")
      append("\n")
      // The constructor flag, not situation.needUpdateGit, picks this branch and the actions and
      // links below.
      if (needUpdateGit) {
        append("Update Git at ").append(situation.gitPath).append(" to the latest version to be able to setup fsmonitor with untracked cache.")
      }
      else {
        append("Set the following options to speed it up:")
        append("\n")
        append(situation.options)
      }
    }

    // No action button is built when Git must be updated, because the text then asks for that
    // first.
    val actions = if (needUpdateGit) null else NotificationButtonSecondary("Set for This Root") {
      // Runs the update in a saga on the plugin scope; the final false matches the "Set for This
      // Root" label.
      saga(pluginScope) {
        updateGitOptions(pluginScope, repository, optionsToSet, false)
      }
    }

    val links = when {
      needUpdateGit -> listOf(NotificationLinkExternal("See documentation", "https://git-scm.com/docs/git-fsmonitor--daemon"))
      else -> listOf(NotificationLinkDefault("Set globally") {
                      saga(pluginScope) {
                        // The final true matches the "Set globally" label, unlike the button's
                        // false.
                        updateGitOptions(pluginScope, repository, optionsToSet, true)
                      }
                    })
    }

    // The notice is created within the given change scope, with the info icon and the fixed title.
    return changeScope.showNotification(
      gitCategory,
      "Git status may be slow",
      NotificationIcon.info,
      text,
      true,
      actions,
      links
    )
  }
}
