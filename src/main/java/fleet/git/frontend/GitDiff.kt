package fleet.git.frontend

import fleet.api.FileAddress
import fleet.api.resolveChild
import fleet.git.common.GitBinary
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid

/**
 * Same as the [FileAddress] overload, run in the worktree of [repository].
 * [from] is null when only [to] should be passed to `git diff`.
 */
suspend fun GitBinary.diffCommits(repository: RepositoryEntity, from: Oid?, to: Oid, directory: FileAddress? = null): List<GitDiffDelta> =
  diffCommits(repository.worktree, from, to, directory)

/**
 * Compares the commit with the working tree, so uncommitted changes are included.
 */
suspend fun GitBinary.diffWithWorkingCopy(repository: RepositoryEntity, commit: Oid, directory: FileAddress? = null): List<GitDiffDelta> {
  val arguments = buildList {
    add("--name-status")
    add("--format=")
    add(commit.oid)
    if (directory != null) {
      add("--")
      // joinToString() of a ProtocolPath gives the absolute path, which git takes as a pathspec.
      add(directory.path.joinToString())
    }
  }
  // A non-zero exit throws; lines that don't parse are dropped instead.
  return exec("diff", arguments, repository.worktree).throwIfNonZero().outputLines().mapNotNull { parseDiffDelta(repository.worktree, it) }
}

/**
 * [worktree] should point to the directory of the Git repository (usually the directory that contains the .git directory).
 *
 * `git diff --name-status` produces lines like:
 * ```
 * A	description
 * A	tcr.sh
 * M	commit-hook-to-run-test.sh
 * D	tcr.sh2
 * ```
 */
suspend fun GitBinary.diffCommits(worktree: FileAddress, from: Oid?, to: Oid, directory: FileAddress? = null): List<GitDiffDelta> {
  val arguments = buildList {
    add("--name-status")
    add("--format=")
    // With from, "from..to" diffs the two commits; without it, to is compared with the working
    // tree.
    if (from != null) {
      add("${from.oid}..${to.oid}")
    }
    else {
      add(to.oid)
    }
    if (directory != null) {
      add("--")
      add(directory.path.joinToString())
    }
  }
  return exec("diff", arguments, worktree).throwIfNonZero().outputLines().mapNotNull { parseDiffDelta(worktree, it) }
}

private fun parseDiffDelta(worktree: FileAddress, line: String): GitDiffDelta? {
  // Limit 2 keeps the rest of the line whole, so rename lines keep both paths.
  val parts = line.split('\t', limit = 2)
  if (parts.size != 2) return null
  val status = parts[0]
  val remainder = parts[1]
  // Only the first letter counts, so scored statuses like "R100" still match 'R'.
  return when (status.first()) {
    'M', 'T' -> {
      val path = worktree.resolveChild(remainder)
      GitDiffDelta(GitFileStatus.Modified, oldFile = path, newFile = path)
    }
    'A' -> {
      GitDiffDelta(GitFileStatus.Added, null, worktree.resolveChild(remainder))
    }
    'D' -> {
      GitDiffDelta(GitFileStatus.Removed, worktree.resolveChild(remainder), null)
    }
    'R', 'C' -> {
      val paths = remainder.split('\t', limit = 2)
      if (paths.size == 2) {
        val fromPath = paths[0]
        val toPath = paths[1]
        GitDiffDelta(GitFileStatus.Moved, worktree.resolveChild(fromPath), worktree.resolveChild(toPath))
      } else {
        null
      }
    }
    else -> {
      GitDiff.logger.warn { "Failed to parse diff delta from '$line': unknown status" }
      null
    }
  }
}
