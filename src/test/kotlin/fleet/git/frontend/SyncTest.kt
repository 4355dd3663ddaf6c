/*
 * Runs the plugin's push, pull, pull-and-push and fetch actions, and its sync view, against
 * RemoteTestRepo. There origin is a bare repository beside the working one, and commitElsewhere
 * moves it ahead through a second clone. Each test sets up git state first and then calls load. It
 * triggers actions with perform or by clicking rendered popups, and waits with waitFor until git
 * on either side, the notifications or the rendered tree match. Settings changed in a test are set
 * back in a finally block, even when the test fails.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.TabEntity
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.notificationLog
import fleet.frontend.settings.FrontendSettings
import fleet.frontend.ui.triggers.GitActionId
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Push, pull, pull & push and fetch through the plugin's actions, against a bare repository as the remote. */
class SyncTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `push sends the head branch to its upstream once the confirmation is accepted`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commit("b.txt", "b\n")
      r.load()
      FrontendSettings.set(GitSettingsKeys.confirmPush, true)
      r.perform(GitActionId.GitPush.id)
      // With confirmation on, the action posts a notification whose action is Push instead of
      // pushing.
      r.waitFor { NotificationEntity.all().any { it.action?.text == "Push" } }
      assertNotEquals(r.git("rev-parse", "main"), r.git(r.remote, "rev-parse", "main"))
      NotificationEntity.all().first { it.action?.text == "Push" }.action!!.onClick()
      // Clicking it pushes, and the wait also requires that no notification with an action is
      // left.
      r.waitFor { r.git(r.remote, "rev-parse", "main") == r.git("rev-parse", "main") && NotificationEntity.all().none { it.action != null } }
    }
  }

  @Test
  fun `while the push confirmation is off Push acts at once`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commit("b.txt", "b\n")
      r.load()
      FrontendSettings.set(GitSettingsKeys.confirmPush, false)
      try {
        r.perform(GitActionId.GitPush.id)
        r.waitFor { r.git(r.remote, "rev-parse", "main") == r.git("rev-parse", "main") }
        // No confirmation notification appears when the setting is off.
        assertEquals(emptyList<NotificationEntity>(), NotificationEntity.all().filter { it.action != null })
      }
      finally {
        FrontendSettings.set(GitSettingsKeys.confirmPush, true)
      }
    }
  }

  @Test
  fun `a branch without upstream is pushed through the set-remote dialog under the name typed there`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("branch", "feature")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/heads/feature") != null }
      val header = r.branchesPopup()
      // Opens feature's submenu in the branches popup and then clicks its Push entry.
      header.render().find("feature").up("submenuCell").click()
      header.render().find("feature").up("menuEntry").find("Push").click()
      r.waitFor { DialogEntity.all().isNotEmpty() }
      val dialog = DialogEntity.all().single().view.render()
      // The dialog proposes origin/feature as the target.
      assertEquals("origin/feature", dialog.controls().first { it.kind == "menuItem" }.children.first().text)
      dialog.controls().first { it.kind == "textInput" }.type("topic")
      r.waitFor { DialogEntity.all().isEmpty() }
      // The upstream of feature now names topic, and the remote's topic points at feature's
      // commit.
      assertEquals("refs/heads/topic", r.git("config", "branch.feature.merge"))
      assertEquals(r.git("rev-parse", "feature"), r.git(r.remote, "rev-parse", "topic"))
    }
  }

  @Test
  fun `pull follows the fast-forward, rebase and auto-stash policies of the settings`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commitElsewhere("remote.txt", "r\n")
      r.commit("local.txt", "l\n")
      // Local and remote each hold one commit the other lacks, and a.txt has an uncommitted
      // change.
      Files.writeString(r.dir.resolve("a.txt"), "dirty\n")
      r.load()
      try {
        FrontendSettings.set(gitPullFastForwardPolicy.settingsKey, "ff-only")
        r.perform(GitActionId.GitPull.id)
        r.waitFor { notificationLog.any { "Failed to pull" in it } }
        // ff-only cannot join diverged histories, so the pull fails and main stays one commit
        // behind origin/main.
        assertEquals("1", r.git("rev-list", "--count", "main..origin/main"))

        FrontendSettings.set(gitPullFastForwardPolicy.settingsKey, "default")
        FrontendSettings.set(gitPullRebasePolicy.settingsKey, "rebase")
        FrontendSettings.set(gitPullAutoStashPolicy.settingsKey, "autostash")
        r.perform(GitActionId.GitPull.id)
        r.waitFor { notificationLog.any { "Pulled" in it } }
        // Rebase puts the local commit on top of origin/main, so main's parent is origin/main, and
        // autostash brings the dirty a.txt back.
        assertEquals(r.git("rev-parse", "origin/main"), r.git("rev-parse", "main^"))
        assertEquals("dirty", Files.readString(r.dir.resolve("a.txt")).trim())
      }
      finally {
        listOf(gitPullFastForwardPolicy, gitPullRebasePolicy, gitPullAutoStashPolicy).forEach { FrontendSettings.set(it.settingsKey, "default") }
      }
    }
  }

  @Test
  fun `pull and push pushes only after a successful pull`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commitElsewhere("remote.txt", "r\n")
      r.commit("local.txt", "l\n")
      // pull.ff=only in the repository config makes the first sync's pull fail, so nothing is
      // pushed and the remote keeps its own tip.
      r.git("config", "pull.ff", "only")
      r.load()
      r.perform(GitActionId.GitPullNPush.id)
      r.waitFor { notificationLog.any { "Failed to synchronize" in it } }
      assertEquals("remote remote.txt", r.git(r.remote, "log", "-1", "--format=%s", "main"))

      FrontendSettings.set(gitPullRebasePolicy.settingsKey, "rebase")
      try {
        r.perform(GitActionId.GitPullNPush.id)
        r.waitFor { notificationLog.any { "Synchronized" in it } }
        assertEquals(r.git("rev-parse", "main"), r.git(r.remote, "rev-parse", "main"))
        // With rebase the pull succeeds and the push follows; main^ is then the remote's commit.
        assertEquals("remote remote.txt", r.git("log", "-1", "--format=%s", "main^"))
      }
      finally {
        FrontendSettings.set(gitPullRebasePolicy.settingsKey, "default")
      }
    }
  }

  @Test
  fun `Fetch in the branches popup updates the remote branches`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      FrontendSettings.set(GitSettingsKeys.autoFetch, false)
      try {
        r.load()
        // The remote moves after load, so origin/main can only catch up through the click below.
        r.commitElsewhere("remote.txt", "r\n")
        val header = r.branchesPopup()
        header.render().find("Fetch").up("menuEntry").click()
        r.waitFor { r.git("rev-parse", "origin/main") == r.git(r.remote, "rev-parse", "main") }
      }
      finally {
        FrontendSettings.set(GitSettingsKeys.autoFetch, true)
      }
    }
  }

  @Test
  fun `auto-fetch fetches a repository in the background while the setting is on`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commitElsewhere("remote.txt", "r\n")
      r.load()
      // No fetch is triggered here; the wait passes once a background fetch has updated
      // origin/main.
      r.waitFor { r.git("rev-parse", "origin/main") == r.git(r.remote, "rev-parse", "main") }
    }
  }

  @Test
  fun `the sync view lists outgoing and incoming commits of the repository chosen in its selector`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commitElsewhere("remote.txt", "r\n")
      r.commit("local.txt", "l\n")
      r.git("fetch", "-q")
      val sub = r.dir.resolveSibling("sub")
      r.git("init", "-q", sub.toString())
      // sub is a second repository beside repo with no remote; after load it is added as a second
      // workspace root.
      r.git(sub, "-c", "user.name=T", "-c", "user.email=t@example.org", "commit", "-q", "--allow-empty", "-m", "sub work")
      r.load()
      Db.transact { it.new(SharedWorkspaceRootEntity) { b -> b[SharedWorkspaceRootEntity.fileAddressAttr] = FileAddress.local(sub) } }
      val tab = TabEntity.all().single { it.view.title == "Git" }.view.view
      // the tab shows the repository found last, with its one commit that no remote has
      r.waitFor { tab.render().dump().let { "\"sub work\"" in it && "Incoming" !in it } }
      // a new branch at the same commit lists that commit as outgoing too
      r.git(sub, "checkout", "-q", "-b", "feature")
      // Waits until the sync lists track the new feature branch before the count is read.
      r.waitFor { GitSyncListsEntity.all().any { (it.local?.ref as? GitBranchEntity)?.refname?.endsWith("feature") == true } }
      r.waitFor { "Outgoing (1)" in tab.render().dump() }

      tab.render().find("sub").up("button").click()
      // The selector button shows sub; choosing repo switches the view to the repository that has
      // both lists.
      tab.render().find("repo").click()
      r.waitFor { tab.render().dump().let { "Outgoing (1)" in it && "\"remote remote.txt\"" in it && "Incoming (1)" in it } }
      // The sibling after the Outgoing header holds the local commit.
      assertEquals("change local.txt", tab.render().find("Outgoing (1)").parent!!.children[1].find("change local.txt").text)
    }
  }

  @Test
  fun `the sync view's lists follow a push and a pull`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.commitElsewhere("remote.txt", "r\n")
      r.commit("local.txt", "l\n")
      r.git("fetch", "-q")
      r.load()
      val tab = TabEntity.all().single { it.view.title == "Git" }.view.view
      r.waitFor { tab.render().dump().let { "Outgoing (1)" in it && "Incoming (1)" in it } }
      r.git("pull", "-q", "--rebase")
      // A rebase pull made with git outside the plugin empties the incoming list, and the push
      // after it empties the outgoing one.
      r.waitFor { "Incoming (0)" in tab.render().dump() }
      r.git("push", "-q")
      r.waitFor { "Outgoing (0)" in tab.render().dump() }
    }
  }
}
