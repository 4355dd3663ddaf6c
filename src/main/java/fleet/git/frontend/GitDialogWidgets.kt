package fleet.git.frontend

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.topology.Host
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.TextSpec
import fleet.git.common.withGit
import fleet.git.protocol.VcsAuthor
import fleet.kernel.change
import noria.Local
import noria.NoriaContext
import noria.StateCell
import noria.localOf
import noria.model.ThemeKey
import noria.model.components.TextInputData
import noria.node
import noria.ui.components.TextInputModel
import noria.ui.events.HandlerScope
import kotlin.coroutines.cancellation.CancellationException

// The plain widgets the git dialogs are written with, and the git configuration they change.

/** The text style of dialog labels and inputs. */
val TextMB2: Local<ThemeKey<TextSpec>> = localOf { TextStyleKeys.default }

fun JStringTextInputData(text: String): TextInputData = TextInputData(text)

/** A text input showing [text]; typing calls [onTextChange], Enter calls [onEnterPressed]. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.OutlinedTextInput(
  text: TextInputData,
  onTextChange: (TextInputData) -> Unit,
  textStyle: ThemeKey<TextSpec>? = null,
  onEnterPressed: HandlerScope.(String) -> Unit = {},
  gotFocusInitial: Boolean = false,
) {
  // Each input replaces the content and drops any interim text.
  node(
    "textInput",
    value = text.text,
    props = mapOf("focused" to gotFocusInitial),
    onInput = { onTextChange(text.copy(content = it, interim = null)) },
    onConfirm = onEnterPressed,
  )
}

/** A labelled dialog input over [inputState]; Enter calls [onConfirm]. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.dialogInputField(
  inputState: StateCell<TextInputData>,
  id: Int,
  errorState: StateCell<String>?,
  inputPlaceholder: String,
  label: String,
  isError: Boolean,
  onConfirm: HandlerScope.(String) -> Unit,
) {
  UiText(label)
  val model = TextInputModel(inputState, onSubmit = onConfirm)
  // The input shows as an error when isError is set or errorState holds a non-empty message; a
  // null errorState counts as no message.
  node(
    "textInput",
    text = inputPlaceholder,
    value = model.text,
    props = mapOf("error" to (isError || !errorState?.value.isNullOrEmpty())),
    onInput = { model.edit(it) },
    onConfirm = onConfirm,
  )
}

/** A checkbox labelled [label] that toggles [state]. */
fun NoriaContext.UiCheckbox(state: StateCell<Boolean>, label: String) {
  node("checkbox", text = label, checked = read(state), onToggle = { state.value = it })
}

/** A dialog button; the [emphasized] one is the dialog's default button. */
fun NoriaContext.DialogButton(text: String, onClick: HandlerScope.() -> Unit, emphasized: Boolean = false) {
  // isDefault follows emphasized, so the emphasized button is the dialog's default.
  Button(text = text, style = if (emphasized) ButtonStyle.Primary else ButtonStyle.Secondary, isDefault = emphasized, onClick = onClick)
}

/** The shell action that hides the dialog it is aimed at. */
val hideDialogAction: Any = "hideDialog"

/** "" for a usable author name, else why it is not. */
fun nameError(input: TextInputData): String =
  if (input.text.isBlank()) "Name must not be empty" else ""

/** "" for a usable author email, else why it is not. */
fun emailError(input: TextInputData): String = when {
  // Blank is checked first, so an empty input gets the "must not be empty" message rather than the
  // missing-@ one.
  input.text.isBlank() -> "Email must not be empty"
  '@' !in input.text -> "Email must contain @"
  else -> ""
}

/** Where an author is configured: for the user (`--global`) or for the repository. */
sealed class RepoAuthorConfig {
  data object Global : RepoAuthorConfig()
  data object Local : RepoAuthorConfig()
}

data class SetAuthorConfig(val name: String, val email: String, val target: RepoAuthorConfig)

/**
 * Changes the git author configuration; [withProgressNotification] runs a change and reports a
 * failure with [failureMessage].
 */
interface GitRotService {
  /** Local configuration applies to every known repository. */
  suspend fun setAuthorConfig(config: SetAuthorConfig)

  suspend fun withProgressNotification(message: String, failureMessage: String, body: suspend (GitRotService) -> Unit) {
    // Cancellation is rethrown before the general catch, so a cancelled body still cancels its
    // coroutine instead of raising a failure notification.
    try {
      body(this)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // The exception's own message is preferred; message is used when it has none.
      change { createGitErrorNotification(failureMessage, e.message ?: message) }
    }
  }
}

private object GitConfigRotService : GitRotService {
  override suspend fun setAuthorConfig(config: SetAuthorConfig) {
    val user = VcsAuthor(config.name, config.email)
    when (config.target) {
      // Global configuration is written on the local host only.
      RepoAuthorConfig.Global -> FileAddress.LOCAL_HOST_ID.setGitUserGlobally(user)
      // Local configuration is set in each known repository in turn; a failure throws and stops
      // the remaining repositories.
      RepoAuthorConfig.Local -> RepositoryEntity.all().forEach { setGitUser(user, it.worktree) }
    }
  }
}

/** The services of the git front end, by type. */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> service(): T = when (T::class) {
  // Only GitRotService is known; asking for any other type fails at run time.
  GitRotService::class -> gitRotService as T
  else -> error("no service ${T::class.simpleName}")
}

@PublishedApi
internal val gitRotService: GitRotService get() = GitConfigRotService

/** Sets the author of commits in the repository at [worktree] (`git config user.name/user.email`). */
suspend fun setGitUser(user: VcsAuthor, worktree: FileAddress) {
  // The name is set before the email. throwIfNonZero turns a non-zero exit into a failure, so a
  // failed name leaves the email unset, and getOrThrow rethrows the failure to the caller.
  withGit(Host(worktree.hostId)) { git ->
    git.exec("config", listOf("user.name", user.name), worktree).throwIfNonZero()
    git.exec("config", listOf("user.email", user.email), worktree).throwIfNonZero()
  }.getOrThrow()
}

/** Sets the author of commits for the user on the host with this id (`git config --global`). */
suspend fun String.setGitUserGlobally(user: VcsAuthor) {
  // The working directory is this process's home directory, paired with the given host id;
  // --global writes the user configuration whatever that directory is.
  val home = FileAddress(this, ProtocolPath.of(System.getProperty("user.home")))
  withGit(Host(this)) { git ->
    git.exec("config", listOf("--global", "user.name", user.name), home).throwIfNonZero()
    git.exec("config", listOf("--global", "user.email", user.email), home).throwIfNonZero()
  }.getOrThrow()
}

