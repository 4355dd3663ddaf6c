/*
 * Wraps deletion of the dialog entity as a change function, which CancelDialogAction runs
 * asynchronously on cancel.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.layout.DialogEntity

internal class DialogDeleteChange(
  private val dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(dialog)
  }
}
