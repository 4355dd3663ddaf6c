/*
 * Mutable per-commit fields that ParseRevListCollector fills from one header line; all start null.
 */
package fleet.git.frontend

import fleet.git.protocol.Oid

internal class CommitInfo(
  var commit: Oid? = null,
  var short: String? = null,
  var parents: List<Oid>? = null,
  var name: String? = null,
  var email: String? = null,
  var authorTimestamp: Long? = null,
  var commiterTimestamp: Long? = null,
)
