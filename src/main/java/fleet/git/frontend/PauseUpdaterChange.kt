/*
 * Wraps the updater's pause call as a ChangeScope function.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope

internal class PauseUpdaterChange(private val updater: GitStatusUpdater) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) = with(updater) { scope.pause() }
}
