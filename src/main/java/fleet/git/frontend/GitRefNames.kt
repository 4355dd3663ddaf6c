package fleet.git.frontend

/**
 * Names of refs with a special meaning.
 */
object GitRefNames {
  /**
   * Only the short name is compared, case-sensitively: "Main" is not a main branch.
   */
  private val mainBranches = setOf("main", "master")

  /**
   * Whether the refname [name] is a main branch, local or remote: "refs/heads/master" and
   * "refs/remotes/origin/main" are (so is a bare "main"), "refs/heads/feature/main" is not.
   */
  fun isMainBranch(name: String): Boolean =
    if (name.startsWith("refs/remotes/")) name.removePrefix("refs/remotes/").substringAfter('/') in mainBranches
    else name.removePrefix("refs/heads/") in mainBranches
}
