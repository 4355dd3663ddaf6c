package fleet.git.frontend

import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.TextSpec
import noria.NoriaContext
import noria.model.ThemeKey
import noria.model.components.TextInputData
import noria.node
import noria.ui.events.HandlerScope

// The plain widgets of the set-remote dialog, and the push it runs.

/**
 * The arguments of `git push` that push [srcRefSpec] to [destRefSpec] of [remote] and make that
 * branch the upstream.
 */
data class GitPushOptions(val srcRefSpec: String, val remote: String, val destRefSpec: String) {
  /**
   * GitPushOptions("feature", "origin", "feature") gives --set-upstream origin feature:feature.
   */
  fun toCli(): List<String> = listOf("--set-upstream", remote, "$srcRefSpec:$destRefSpec")
}

/**
 * Pushes with [command] in the dialog's repository; returns the new remote branch ("origin/name"),
 * or null when the push failed.
 */
suspend fun executeCommand(dialogData: GitBranchSetRemoteDialogEntity, command: GitCommand.Push): String? {
  // Suspends after submitting until the queue reports whether the push succeeded.
  dialogData.repository.submit(command)
  // Remote "origin" with destination "feature" gives "origin/feature".
  return if (command.executionSucceeded.await()) "${command.options.remote}/${command.options.destRefSpec}" else null
}

/** Submitting a branch name input (Enter) confirms the dialog. */
internal class BranchNameSubmitHandler(private val onConfirm: (HandlerScope) -> Unit) : (HandlerScope, String) -> Unit {
  override fun invoke(handlerScope: HandlerScope, text: String) {
    // The submitted text is not used; Enter only runs the confirmation.
    onConfirm(handlerScope)
  }
}

/** What a text input reports besides typing. */
sealed class TextInputAction {
  /** Enter. */
  data object Submit : TextInputAction()
}

/** A text input showing [data]; typing calls [onChanged], Enter calls [onAction] with [TextInputAction.Submit]. */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.TextInput(
  data: TextInputData,
  modifier: Modifier = Modifier,
  onChanged: (TextInputData) -> Unit,
  onAction: HandlerScope.(TextInputAction) -> Unit = {},
) {
  // Every keystroke reports a copy of data with the new content and interim cleared.
  node(
    "textInput",
    value = data.text,
    onInput = { onChanged(data.copy(content = it, interim = null)) },
    onConfirm = { onAction(TextInputAction.Submit) },
  )
}

/** A button showing [texts] as a menu; choosing one calls [onItemSelected]; [text] draws the chosen one. */
@Suppress("UNUSED_PARAMETER")
fun <T> NoriaContext.MenuButton(
  modifier: Modifier = Modifier,
  texts: List<T>,
  text: NoriaContext.(T) -> Unit,
  onItemSelected: (T) -> Unit,
  content: NoriaContext.(T) -> Unit,
) {
  node("dropdown") {
    // Menu items are keyed by their position, so two equal items still get separate entries.
    texts.forEachIndexed { index, item ->
      node("menuItem", value = index.toString(), onClick = { onItemSelected(item) }) { content(item) }
    }
  }
}

/** Text styles of button labels. */
object UiTextStyle {
  val Default: ThemeKey<TextSpec> = TextStyleKeys.Default
  val Disabled: ThemeKey<TextSpec> = ThemeKey("text.disabled", TextSpec("disabled"))
}

/** A button labelled by [content] (given [text] and whether it is enabled). */
@Suppress("UNUSED_PARAMETER")
fun NoriaContext.UiButton(
  text: String,
  onClick: HandlerScope.() -> Unit,
  style: ButtonStyle? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: NoriaContext.(text: String, enabled: Boolean) -> Unit,
) {
  // A click on a disabled button is dropped here as well as by the enabled flag.
  node("button", text = text, enabled = enabled, props = mapOf("style" to style), onClick = { if (enabled) onClick() }) {
    content(text, enabled)
  }
}

/** Runs [f] as one change, from an event handler. */
@Suppress("UnusedReceiverParameter")
fun <T> HandlerScope.changeScope(f: ChangeScope.() -> T): T = Db.transact { it.f() }
