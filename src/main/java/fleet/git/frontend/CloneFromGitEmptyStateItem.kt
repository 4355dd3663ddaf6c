package fleet.git.frontend

/**
 * The welcome screen's "Clone from Git" item, registered under the git key in
 * initializeGlobalEntities; its detail column is [CloneFromGitDetailColumn].
 */
class CloneFromGitEmptyStateItem {
  /** The folder a previous clone went to; it fills the location field of the next one. */
  data class CloneLocation(val path: String)
}
