package fleet.git.frontend

import fleet.api.FileAddress
import fleet.git.protocol.GitFileStatus

/**
 * One file of `git diff --name-status`: [oldFile] is null for an added file, [newFile] for a
 * removed one; a rename has both.
 */
data class GitDiffDelta(val status: GitFileStatus, val oldFile: FileAddress?, val newFile: FileAddress?)
