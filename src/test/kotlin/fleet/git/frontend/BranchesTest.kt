/*
 * Tests that drive the branch widget of the window header, and the goto panels it opens, against a
 * repository with an origin remote, then check the outcome with git itself. Each test first builds
 * the branch state with git commands and calls load. It then waits until the plugin has read the
 * branch it needs (findBranch) before it opens the popup, since the popup has no row for that
 * branch before then. A popup action closes the popup, which shows as no GitBranchSelectorEntity
 * being left. A test that uses the popup again reopens it with openPopup. submenuItem finds an
 * item under a branch row, opening that row's submenu first if needed.
 */
package fleet.git.frontend

import fleet.frontend.layout.TabEntity
import fleet.frontend.notifications.notificationLog
import fleet.frontend.ui.gotoPanel.gotoPanelRequests
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import com.jetbrains.rhizomedb.Db
import fleet.api.FileAddress
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.ContextFile
import fleet.frontend.ui.triggers.GitActionId
import kotlinx.coroutines.runBlocking
import noria.UiNode
import noria.View
import noria.model.ActionContext
import noria.ui.events.HandlerScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The branch widget of the window header and what its popup does to the branches. */
class BranchesTest {
  /**
   * JUnit gives each test a fresh directory, and RemoteTestRepo is built on it.
   */
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `choosing a remote branch in the popup closes it and checks out a local branch tracking it, and the header shows it`() = runBlocking {
    // use closes the helper after the block, also when an assertion in it fails.
    RemoteTestRepo(tmp).use { r ->
      r.git("push", "-q", "origin", "main:topic")
      r.git("fetch", "-q")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/remotes/origin/topic") != null }
      val header = r.branchesPopup()
      // find returns the label's text node; up climbs to the menuEntry row that takes the click.
      header.render().find("origin/topic").up("menuEntry").click()
      // The header is rendered on each try of the wait; the popup counts as closed once no
      // selector entity is left.
      r.waitFor { header.render(); GitBranchSelectorEntity.all().isEmpty() }
      r.waitFor { r.git("rev-parse", "--abbrev-ref", "HEAD") == "topic" }
      // The new local branch tracks the remote one: its merge ref is the branch's name on origin.
      assertEquals("refs/heads/topic", r.git("config", "branch.topic.merge"))
      // find throws while the header does not show the name yet, so runCatching turns each try
      // into a yes or no.
      r.waitFor { runCatching { header.render().controls().first().find("topic") }.isSuccess }
    }
  }

  @Test
  fun `Create New Branch and New Branch from a branch create the typed branch through the goto panel`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("branch", "feature")
      // feature stays at the older commit, so the branch made from HEAD and the one made from
      // feature can be told apart by their commits.
      r.commit("b.txt", "b\n")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/heads/feature") != null }
      val header = r.branchesPopup()
      // The label ends in the single ellipsis character.
      header.render().find("Create New Branch\u2026").up("menuEntry").click()
      // The first control of the goto panel is its text input; typing the name there is enough to
      // create and check out the branch.
      gotoPanelRequests.last().view.render().controls().first().type("fresh")
      r.waitFor { r.git("branch", "--show-current") == "fresh" }
      assertEquals(r.git("rev-parse", "main"), r.git("rev-parse", "fresh"))

      // The first action closed the popup, so it is opened again before the submenu is used.
      r.openPopup(header)
      header.submenuItem("feature", "New Branch from 'feature'").click()
      val panel = gotoPanelRequests.last().view
      // onInput sets the text without confirming it, so the second control can be checked for the
      // name before it is clicked.
      panel.render().controls().first().onInput!!(HandlerScope.of(ActionContext.EMPTY), "other")
      assertEquals("Create branch 'other' from 'feature'", panel.render().controls()[1].text)
      panel.render().controls()[1].click()
      r.waitFor { r.git("branch", "--show-current") == "other" }
      assertEquals(r.git("rev-parse", "feature"), r.git("rev-parse", "other"))

      // New Branch from Here on a commit (the commit menu's item)
      val commit = Db.transact { it.loadBranch(r.repository()!!, "refs/heads/feature") }!!.commit!!
      (commit.newBranchFromHereAction(r.pluginScope) as MenuItem.Action).callback!!(ActionContext.EMPTY)
      // The commit menu's item opens the same goto panel as the popup items.
      gotoPanelRequests.last().view.render().controls().first().type("here")
      r.waitFor { r.git("branch", "--show-current") == "here" }
      assertEquals(r.git("rev-parse", "feature"), r.git("rev-parse", "here"))
    }
  }

  @Test
  fun `Delete removes a merged branch and keeps an unmerged one with a notification`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("branch", "merged")
      // unmerged gets a commit that main lacks, while merged points at main's own commit.
      r.git("checkout", "-q", "-b", "unmerged")
      r.commit("b.txt", "b\n")
      r.git("checkout", "-q", "main")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/heads/unmerged") != null }
      val header = r.branchesPopup()
      // Each delete closes the popup, so it is reopened before the next branch.
      for (branch in listOf("merged", "unmerged")) {
        header.submenuItem(branch, "Delete").click()
        r.waitFor { header.render(); GitBranchSelectorEntity.all().isEmpty() }
        r.openPopup(header)
      }
      // The refused delete leaves the branch in place and a notification in the log.
      r.waitFor { r.git("branch", "--list", "merged").isEmpty() && notificationLog.any { "Failed to branch" in it } }
      assertEquals("unmerged", r.git("branch", "--list", "unmerged").trim())
    }
  }

  @Test
  fun `during a merge the header shows the operation and the popup offers to resolve the conflicts`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("checkout", "-q", "-b", "other")
      r.commit("a.txt", "other\n")
      r.git("checkout", "-q", "main")
      r.commit("a.txt", "main\n")
      // Both branches change a.txt, so the merge stops on a conflict and git exits with an error,
      // which runCatching swallows.
      runCatching { r.git("merge", "other") }
      r.load()
      val header = r.branchesPopup()
      r.waitFor { runCatching { header.render().controls().first().find("Merging") }.isSuccess }
      // find throws when the item is missing, so this line is the check.
      header.render().find("Resolve Conflicts\u2026")
      // The test must return Unit, and the last expression would otherwise be find's node.
      Unit
    }
  }

  @Test
  fun `the select-remote-branch and select-repository panels act on the chosen entry`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("push", "-q", "origin", "main:topic")
      r.git("fetch", "-q")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/remotes/origin/topic") != null }
      // The remote-branch panel is opened directly with the repository's context rather than from
      // the popup.
      performGotoPanelAction(listOf(gitSelectRemoteBranchProviderId), r.pluginScope, r.context())
      val panel = gotoPanelRequests.last().view
      // drop(1) skips the input; sorting makes the check independent of list order.
      assertEquals(listOf("origin/main", "origin/topic"), panel.render().controls().drop(1).map { it.text!! }.sorted())
      panel.render().controls().first().type("topic")
      // Choosing origin/topic sets main's upstream; git config fails while the key is unset, hence
      // runCatching.
      r.waitFor { runCatching { r.git("config", "branch.main.merge") }.getOrNull() == "refs/heads/topic" }

      performGotoPanelAction(listOf(gitSelectRepoFactoryID), r.pluginScope, ActionContext.EMPTY)
      gotoPanelRequests.last().view.render().find("repo").click()
      // Choosing the repository row records its git directory as the last focused repository.
      assertEquals(r.repository()!!.gitDir.value, LastFocusedRepo.address as Any?)
    }
  }

  @Test
  fun `Compare with Current Branch and Show Diff with Working Tree open the files that differ`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      r.git("checkout", "-q", "-b", "feature")
      r.commit("b.txt", "b\n")
      r.git("checkout", "-q", "main")
      // a.txt changes only in the working tree, while feature adds b.txt in a commit.
      Files.writeString(r.dir.resolve("a.txt"), "changed\n")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/heads/feature") != null }
      val header = r.branchesPopup()
      val dumps = listOf("Compare with Current Branch", "Show Diff with Working Tree").map { item ->
        r.openPopup(header)
        // The tab count taken before the click lets the wait recognise the newly opened tab.
        val before = TabEntity.all().size
        header.submenuItem("feature", item).click()
        r.waitFor { header.render(); TabEntity.all().size > before && GitBranchSelectorEntity.all().isEmpty() }
        val tab = TabEntity.all().last().view.view
        r.waitFor { "b.txt" in tab.render().dump() }
        tab.render().dump()
      }
      val (compare, workingTree) = dumps
      // Comparing branches takes in only committed differences, so the uncommitted a.txt is absent
      // and b.txt shows as added.
      assertTrue("a.txt" !in compare && "b.txt (Added)" in compare)
      // The diff with the working tree shows both the branch's file and the uncommitted change.
      assertTrue("b.txt" in workingTree && "a.txt" in workingTree)
    }
  }

  @Test
  fun `Compare with Branch and Compare with Commit list branches and commits and open the differences of the file`() = runBlocking {
    RemoteTestRepo(tmp).use { r ->
      val first = r.git("rev-parse", "--short", "HEAD")
      r.git("checkout", "-q", "-b", "feature")
      r.commit("a.txt", "feature\n")
      r.git("checkout", "-q", "main")
      r.commit("c.txt", "c\n")
      r.load()
      r.waitFor { findBranch(r.repository()!!, "refs/heads/feature") != null }
      fun files(path: Path) = ActionContext.EMPTY.put(FleetDataKeys.files, listOf(ContextFile(FileAddress.local(path))))
      // Each case gives the action, a context naming the file or the folder, the panel entry to
      // choose, and the file the opened tab must show.
      val cases = listOf(Triple(GitActionId.GitCompareWithBranch.id, files(r.dir.resolve("a.txt")), "feature") to "a.txt",
                         Triple(GitActionId.GitCompareWithCommit.id, files(r.dir), "$first change a.txt") to "c.txt")
      for ((choice, changed) in cases) {
        val (action, context, entry) = choice
        r.perform(action, context)
        val panel = gotoPanelRequests.last().view
        r.waitFor { runCatching { panel.render().find(entry) }.isSuccess }
        val before = TabEntity.all().size
        panel.render().find(entry).click()
        r.waitFor { TabEntity.all().size > before }
        val tab = TabEntity.all().last().view.view
        // The dump shows file names in quotes, so the name is matched with its quotes.
        r.waitFor { "\"$changed\"" in tab.render().dump() }
      }
    }
  }
}

/** The [item] of the submenu of [branch]'s row in the open branches popup, the submenu opened when it is not. */
private fun View.submenuItem(branch: String, item: String): UiNode {
  // The row is looked up on a fresh render each time, since the click that opens the submenu
  // changes the tree.
  val entry = { render().find(branch).up("menuEntry") }
  // The submenu is opened only when the item is not already shown.
  if (runCatching { entry().find(item) }.isFailure) entry().find(branch).up("submenuCell").click()
  return entry().find(item)
}
