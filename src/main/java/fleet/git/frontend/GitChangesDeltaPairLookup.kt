/*
 * Returns the HEAD diff pair for the changes' path, or null if none exists or it isn't loaded.
 */
package fleet.git.frontend

import fleet.diff.frontend.path

internal class GitChangesDeltaPairLookup(private val changes: GitChangesDelta) : () -> DiffPair? {
  override fun invoke(): DiffPair? = DiffPair.of(changes.path, DiffType.HEAD)?.takeIf {
    it.isLoaded()
  }
}
