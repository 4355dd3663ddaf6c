/*
 * Carries the Git path, user home and option values read by the slow-status notice.
 */
package fleet.git.frontend

import fleet.api.ProtocolPath

internal data class GitSituation(
  val optionsToSet: HashMap<String, String>,
  val needUpdateGit: Boolean,
  val gitPath: String,
  val userHome: ProtocolPath?,
  val options: String,
)
