/*
 * Collects a Git author name and email for a list of repositories, then commits those
 * repositories. showSetUserDialog stores the list on a new dialog entity and opens it modally.
 * setUserDialogView keeps the two text fields and the "Set globally" flag in state cells that it
 * shares with the button row. When both fields are non-empty, setUserAndCommit writes the author
 * in a saga, commits and deletes the entity.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.FileAddress
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.compose.theme.components.Text
import fleet.compose.theme.components.checkbox.Checkbox
import fleet.compose.theme.layout.topDialog
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.git.protocol.VcsAuthor
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.util.enumSetOf

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.read
import noria.readNonReactive
import noria.set
import noria.state
import noria.ui.events.HandlerScope

val gitSetUserDialogKey = DialogKey<GitSetUserDialogEntity>("git-set-user-dialog")

fun ChangeScope.showSetUserDialog(repositories: List<FileAddress>) {
  // The view and setUserAndCommit later read the repositories from this entity.
  val entity = new(GitSetUserDialogEntity) {
    it[GitSetUserDialogEntity.repositoriesAttr] = repositories
  }

  val layout = layout(lastFocusedWindow())

  // Only cancel closes the dialog automatically; after a confirmation, the dialog goes away when
  // setUserAndCommit deletes the entity.
  showDialog(layout, gitSetUserDialogKey, entity, enumSetOf(CloseOn.CANCEL), DialogFocusPolicy.MODAL)
}

@Composable
fun NoriaContext.setUserDialogView(pluginScope: PluginScope, dialog: DialogEntity<GitSetUserDialogEntity>) {
  val nameInput: StateCell<TextInputData> = state {
    JStringTextInputData("")
  }

  val emailInput: StateCell<TextInputData> = state {
    JStringTextInputData("")
  }

  // This is true only for two or more repositories. With one repository the checkbox is hidden, so
  // the flag stays false and the author is set for that repository alone.
  val setGloballyState = state {
    dialog.userEntity.repositories.size > 1
  }

  // 1 focuses the name field, 2 the email field
  val focused = state {
    // Both inputs start empty, so this yields 1 at first.
    if (nameInput.readNonReactive().content.length == 0) 1 else 2
  }

  // Enter in either field runs this check: an empty name sends focus to the name field first, then
  // an empty email to the email field. Only two non-empty values go on to setUserAndCommit.
  val confirmationHandler: HandlerScope.(String) -> Unit = { _: String ->
    val name = nameInput.readNonReactive().content
    val email = emailInput.readNonReactive().content

    if (name.length == 0) {
      focused.set(1)
    }
    else if (email.length == 0) {
      focused.set(2)
    }
    else {
      setUserAndCommit(pluginScope, name, email, setGloballyState.readNonReactive(), dialog)
    }
  }

  Column(modifier = Modifier
           .topDialog()
           .padding(horizontal = 12.dp, vertical = 12.dp),
         focusable = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Name: ", style = TextMB2.current)
      OutlinedTextInput(text = nameInput.read(),
                        onTextChange = { nameInput.set(it) },
                        textStyle = TextMB2.current,
                        onEnterPressed = confirmationHandler,
                        gotFocusInitial = focused.read() == 1)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Email: ", style = TextMB2.current)
      OutlinedTextInput(text = emailInput.read(),
                        onTextChange = { emailInput.set(it) },
                        textStyle = TextMB2.current,
                        onEnterPressed = confirmationHandler,
                        gotFocusInitial = focused.read() == 2)
    }

    if (dialog.userEntity.repositories.size > 1) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(setGloballyState.read(), onCheckedChange = { f: Boolean -> setGloballyState.set(f) })
        Text("Set globally", style = TextMB2.current)
      }
    }
    // The row receives the same state cells, so its buttons see the current text and flag.
    Row(verticalAlignment = Alignment.CenterVertically, content = GitSetUserDialogButtonRow(pluginScope, dialog, nameInput, emailInput, setGloballyState))
  }
}

internal fun setUserAndCommit(
  pluginScope: PluginScope,
  name: String,
  email: String,
  setGlobally: Boolean,
  dialog: DialogEntity<GitSetUserDialogEntity>
) {
  pluginScope.saga(dialog) {
    val user = VcsAuthor(name, email)
    if (setGlobally) {
      // A global setting applies per host, so duplicate hosts are dropped: repositories on hosts
      // A, A and B give two calls, one for A and one for B.
      dialog.userEntity.repositories.map { it.hostId }.distinct().forEach { hostId ->
        hostId.setGitUserGlobally(user)
      }
    } else {
      dialog.userEntity.repositories.forEach {
        setGitUser(user, it)
      }
    }

    // Addresses that findRepository cannot resolve are dropped, so the commit may cover fewer
    // repositories than were chosen.
    val updatedRepositories = dialog.userEntity.repositories.mapNotNull { findRepository(it) }
    pluginScope.doCommit(updatedRepositories)
    change { delete(dialog) }
  }
}
