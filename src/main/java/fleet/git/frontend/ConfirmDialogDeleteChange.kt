/*
 * Wraps deletion of the dialog entity as a change function, which confirmBranchSetRemote applies
 * after a push is submitted.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.layout.DialogEntity

internal class ConfirmDialogDeleteChange(
  private val dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(dialog)
  }
}
