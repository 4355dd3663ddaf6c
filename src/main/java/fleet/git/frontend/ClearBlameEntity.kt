/*
 * Deletes the given blame entity inside a change, doing nothing once it no longer exists.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists

internal class ClearBlameEntity(
  private val blame: GitBlameEntity,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    blame.takeIfExists()?.let {
      changeScope.delete(it)
    }
  }
}
