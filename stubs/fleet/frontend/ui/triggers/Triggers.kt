// Stand-in for the host's fleet.frontend.ui.triggers package: the ids of the git actions, under which
// the plugin registers them and the UI performs them.
package fleet.frontend.ui.triggers

enum class GitActionId(val id: String) {
  GitClone("git.clone"),
  GitInit("git.init"),
  GitFetch("git.fetch"),
  GitPull("git.pull"),
  GitPush("git.push"),
  GitPullNPush("git.pullAndPush"),
  GitRevert("git.revert"),
  GitDeleteBranch("git.deleteBranch"),
  GitFileHistory("git.fileHistory"),
  GitSaveFile("git.saveFile"),
  GitToggleStagedState("git.toggleStagedState"),
  GitCompareWithBranch("git.compareWithBranch"),
  GitCompareWithCommit("git.compareWithCommit"),
  GitCompareWithCurrentBranch("git.compareWithCurrentBranch"),
  GitCompareWithWorkingCopy("git.compareWithWorkingCopy"),
}
