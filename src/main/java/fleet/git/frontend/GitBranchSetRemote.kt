/*
 * Shows a modal dialog that pushes a local branch to a chosen remote under a name the user types.
 * showSetRemoteDialog stores the repository and branch in a new dialog entity and opens it in the
 * last focused window. branchSetRemoteDialogView reads that entity back and draws the form.
 * Confirming, by the button or by submitting the name field, builds a push command and runs it in
 * a saga. The dialog closes only when that command returns a non-empty result, while Cancel closes
 * it at once.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope

import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.layout.topDialog
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.git.protocol.VcsBranch
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.util.EnumSet
import fleet.util.UID

import noria.NoriaContext
import noria.readNonReactive
import noria.state
import noria.ui.components.createTextInputData
import noria.ui.events.HandlerScope

/**
 * Passed to showDialog below to mark dialogs whose user entity is a
 * GitBranchSetRemoteDialogEntity.
 */
val gitBranchSetRemoteDialogKey =
  DialogKey<GitBranchSetRemoteDialogEntity>("git-set-remote-dialog")

@Composable
fun NoriaContext.branchSetRemoteDialogView(
  pluginScope: PluginScope,
  dialog: DialogEntity<GitBranchSetRemoteDialogEntity>,
) {
  val dialogData = dialog.userEntity

  // The name field starts as the branch's presentable name, so an immediate confirm pushes under
  // that name.
  val branchNameState = state { createTextInputData(dialogData.branch.presentable()) }
  val remotes = dialogData.repository.remotes.map { it.name }
  // Starts on the first remote; if the repository has none, the value is blank, and onConfirm then
  // does nothing.
  val selectedRemote = state { remotes.firstOrNull() ?: "" }

  // Pushes the branch to the selected remote under the entered name; does nothing while either is blank.
  val onConfirm: HandlerScope.() -> Unit = {
    val branchName = branchNameState.readNonReactive().content
    selectedRemote.readNonReactive()
      .takeIf { it.isNotBlank() && branchName.isNotBlank() }
      ?.let { remote ->
        val command = GitCommand.Push(
          UID.random(),
          pushOptions = GitPushOptions(
            srcRefSpec = dialogData.branch.refname,
            remote = remote,
            destRefSpec = branchName
          )
        )
        // The saga is started with the dialog entity, and the result decides whether the dialog
        // closes.
        pluginScope.saga(dialogData) {
          val remoteBranch = executeCommand(dialogData, command)
          // A null or empty result leaves the dialog open with its inputs intact, so the user can
          // change them and confirm again.
          if (remoteBranch != null && remoteBranch.isNotEmpty()) {
            changeScope { dialog.asMut().dispose() }
          }
        }
      }
  }

  Column(modifier = Modifier.topDialog().padding(16.dp, 16.dp)) {
    UiText(text = "Push to a New Remote Branch", style = TextStyleKeys.header2)
    Spacer(modifier = Modifier.height(16.dp))
    UiText(text = "Branch name")
    Spacer(modifier = Modifier.height(8.dp))
    // remember keeps one FocusRequester across recompositions, and the Row's defaultFocusOnEnter
    // uses it to send focus to the text input.
    val inputFocusRequester = remember { FocusRequester() }
    Row(modifier = Modifier.defaultFocusOnEnter(inputFocusRequester)) {
      TextInput(
        data = branchNameState.value, modifier = Modifier
          .fillMaxWidth(0.55f)
          .focusRequester(inputFocusRequester),
        onChanged = { newData ->
          branchNameState.update { copy(content = newData.content, interim = newData.interim) }
        },
        onAction = { action ->
          if (action is TextInputAction.Submit) {
            // Submitting the field runs the same handler as the Confirm button, so both paths
            // apply the same blank checks.
            onConfirm()
          }
        })
      // Each item and the current label read the live input, so they show remote/name as the user
      // types. Picking an item sets selectedRemote, which onConfirm reads without subscribing.
      MenuButton(
        modifier = Modifier.fillMaxWidth(0.97f),
        texts = remotes,
        text = { remote -> UiText(text = "$remote/${branchNameState.value.content}") },
        onItemSelected = { remote -> selectedRemote.value = remote }) { remote ->
        UiText(text = "$remote/${branchNameState.value.content}")
      }
    }
    Spacer(modifier = Modifier.height(16.dp))
    Row(
      horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
    ) {
      // Cancel disposes the dialog entity inside a change scope and runs no git command.
      UiButton(
        text = "Cancel",
        onClick = { changeScope { dialog.asMut().dispose() } },
        style = ButtonStyle.Secondary,
        modifier = Modifier.width(64.dp)
      ) { text, enabled ->
        UiText(
          text, style = if (enabled) UiTextStyle.Default else UiTextStyle.Disabled
        )
      }
      UiButton(
        text = "Confirm",
        onClick = onConfirm,
        style = ButtonStyle.Primary,
        modifier = Modifier.width(64.dp)
      ) { text, enabled ->
        UiText(
          text, style = if (enabled) UiTextStyle.Default else UiTextStyle.Disabled
        )
      }
    }
  }
}

/**
 * Creates the entity before showing the dialog, so the view can read repository and branch from
 * it. The dialog is modal and closes on a cancel action.
 */
fun ChangeScope.showSetRemoteDialog(repository: RepositoryEntity, branch: VcsBranch) {
  new(GitBranchSetRemoteDialogEntity) {
    it[GitBranchSetRemoteDialogEntity.repositoryAttr] = repository
    it[GitBranchSetRemoteDialogEntity.branchAttr] = branch
  }.also { entity ->
    showDialog(
      windowEntity = lastFocusedWindow().layout(),
      dialogKey = gitBranchSetRemoteDialogKey,
      userEntity = entity,
      closeOn = EnumSet.of(CloseOn.CANCEL),
      focusPolicy = DialogFocusPolicy.MODAL
    )
  }

}

val gitSelectRemoteBranchProviderId = GotoProviderFactory.ID("select-remote-branch")
