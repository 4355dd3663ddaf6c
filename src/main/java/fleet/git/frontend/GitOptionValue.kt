package fleet.git.frontend

/**
 * One of the values a [GitOption] allows; [json] is how it is stored in the settings and written in
 * the config file.
 */
interface GitOptionValue {
  /**
   * For the pull policies, for example "ff-only" for GitPullFastForwardPolicy.FastForwardOnly.
   */
  val json: String
}
