/*
 * Wraps the updater's activate call, with a fixed index mtime, as a ChangeScope function.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope

internal class ActivateUpdaterChange(private val updater: GitStatusUpdater, private val indexMTime: Long) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) = with(updater) { scope.activate(indexMTime) }
}
