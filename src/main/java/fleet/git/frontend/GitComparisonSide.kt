package fleet.git.frontend

import fleet.git.protocol.Oid

/**
 * The other side of a comparison: [target] is compared with the current branch or the working
 * tree; [title] names it in the diff.
 */
data class GitComparisonSide(val title: String, val target: Oid)

/**
 * Where a new branch starts: [name] is what the user sees (a branch name or a short hash), [oid]
 * the commit the branch is created at.
 */
data class GitNewBranchStart(val name: String, val oid: String)
