/*
 * Submits the push command to the dialog's repository and then closes the dialog.
 */
package fleet.git.frontend

import fleet.frontend.layout.DialogEntity
import fleet.kernel.change

private suspend fun confirmBranchSetRemote(
  dialogData: GitBranchSetRemoteDialogEntity,
  cmd: GitCommand.Push,
  dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
) {
  dialogData.repository.submit(cmd)
  // This runs only after submit returns, so a submit that throws leaves the dialog open.
  change(ConfirmDialogDeleteChange(dialog))
}
