package fleet.git.frontend

import kotlinx.serialization.Serializable

/**
 * The commit options of the changes view: with [amend] the next commit amends the last one, and the
 * diff view shows the changes against the amended commit's parent.
 */
@Serializable
data class CommitSettings(val amend: Boolean = false)
