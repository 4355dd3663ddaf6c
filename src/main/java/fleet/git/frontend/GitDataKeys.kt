package fleet.git.frontend

import noria.model.DataKey

/** The keys under which the plugin's views hand git data to its actions. */
object GitDataKeys {
  /**
   * The repository an action works on; the goto providers offer nothing when the context has none.
   */
  val repositoryEntityKey: DataKey<RepositoryEntity> = DataKey("git.repository")
  /** The full refname of the branch an action works on. */
  val branchRef: DataKey<String> = DataKey("git.branchRef")
  val comparisonSide: DataKey<GitComparisonSide> = DataKey("git.comparisonSide")
  val newBranchStart: DataKey<GitNewBranchStart> = DataKey("git.newBranchStart")
  /**
   * Several files at once, so an action can apply to a whole selection.
   */
  val fileStatuses: DataKey<List<FileStatusEntity>> = DataKey("git.fileStatuses")
}

/** The tag of the plugin's git actions. */
const val GIT_ACTION_TAG: String = "git"
