package fleet.git.frontend

import fleet.schema.protocol.ConfigSchemaKind

/**
 * Schema kind marker for the pull rebase policy.
 */
object GitPullRebasePolicyKind : ConfigSchemaKind

/**
 * Whether `git pull` stashes local changes first. [args] are its `git pull` arguments; the
 * default passes none, so the repository's git config decides.
 */
enum class GitPullAutoStashPolicy(override val json: String, val args: List<String>) : GitOptionValue {
  Default("default", emptyList()),
  AutoStash("autostash", listOf("--autostash")),
  NoAutoStash("no-autostash", listOf("--no-autostash")),
}

/** How `git pull` merges when a fast-forward is possible; see [GitPullAutoStashPolicy]. */
enum class GitPullFastForwardPolicy(override val json: String, val args: List<String>) : GitOptionValue {
  Default("default", emptyList()),
  FastForward("ff", listOf("--ff")),
  NoFastForward("no-ff", listOf("--no-ff")),
  /**
   * With --ff-only the pull fails when the branches have diverged instead of merging.
   */
  FastForwardOnly("ff-only", listOf("--ff-only")),
}

/** Whether `git pull` merges or rebases; see [GitPullAutoStashPolicy]. */
enum class GitPullRebasePolicy(override val json: String, val args: List<String>) : GitOptionValue {
  Default("default", emptyList()),
  /**
   * --no-rebase merges even when the repository's config sets pull.rebase.
   */
  Merge("merge", listOf("--no-rebase")),
  Rebase("rebase", listOf("--rebase")),
  /**
   * Rebases while keeping local merge commits, not flattening them.
   */
  RebaseMerges("rebase-merges", listOf("--rebase=merges")),
}

/**
 * pullOptionsFromSettings joins the three options in this order: AutoStash, Default and Rebase
 * give --autostash --rebase.
 */
val gitPullAutoStashPolicy: GitOption = GitOption(
  "git.pull.autoStash", GitPullAutoStashPolicyKind, GitPullAutoStashPolicy.Default,
  GitPullAutoStashPolicy.AutoStash, GitPullAutoStashPolicy.NoAutoStash,
)

val gitPullFastForwardPolicy: GitOption = GitOption(
  "git.pull.fastForward", GitPullFastForwardPolicyKind, GitPullFastForwardPolicy.Default,
  GitPullFastForwardPolicy.FastForward, GitPullFastForwardPolicy.NoFastForward, GitPullFastForwardPolicy.FastForwardOnly,
)

val gitPullRebasePolicy: GitOption = GitOption(
  "git.pull.rebase", GitPullRebasePolicyKind, GitPullRebasePolicy.Default,
  GitPullRebasePolicy.Merge, GitPullRebasePolicy.Rebase, GitPullRebasePolicy.RebaseMerges,
)

/** The `git pull` options the three pull policies of the settings give. */
fun pullOptionsFromSettings(): GitPullOptions = GitPullOptions(
  listOf(gitPullAutoStashPolicy, gitPullFastForwardPolicy, gitPullRebasePolicy).flatMap { policy ->
    when (val value = policy.querySettings()) {
      is GitPullAutoStashPolicy -> value.args
      is GitPullFastForwardPolicy -> value.args
      is GitPullRebasePolicy -> value.args
      else -> emptyList()
    }
  }
)
