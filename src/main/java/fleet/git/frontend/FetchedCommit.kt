/*
 * Pairs a fetched VcsCommit with its Long log offset and a single-revision fetch flag.
 */
package fleet.git.frontend

import fleet.git.protocol.VcsCommit

data class FetchedCommit(val commit: VcsCommit, val logOffset: Long, val fetchedAsSingleRevision: Boolean)
