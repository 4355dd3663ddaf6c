package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusProperties
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.TextInput
import noria.ui.components.textInputModel

/** The button of an empty changes tab's placeholder, performing [actionId]. */
internal fun NoriaContext.uninitializedRepositoryPlaceholderAction(actionId: GitActionId, buttonText: String) {
  // The placeholder content object is built on every call and applied to this context at once.
  UninitializedRepositoryPlaceholderContent(actionId, buttonText)(this)
}

/** The content of the repository selector's box: the selected repository's popup button. */
internal fun repoSelectorContent(
  selectedRepository: FileAddress,
  pluginScope: PluginScope,
  onConfirm: (ChangeScope, RepositoryEntity) -> Unit,
): BoxScope.() -> Unit = RepoSelectorBoxContent(selectedRepository, pluginScope, onConfirm)

/** The initial speed search state of a filtering list: nothing typed. */
internal val filteringListSpeedSearch: String = ""

/** A filtering list takes the focus. */
internal val filteringListFocus: FocusProperties.() -> Unit = { canFocus = true }

/** Choosing an item clears the filter and passes the item to [onConfirm]. */
internal fun <T> filteringListModelSelection(state: StateCell<TextInputData>, onConfirm: (T) -> Unit): (T) -> Unit = { item ->
  state.value = TextInputData("")
  onConfirm(item)
}

/** The text an item is filtered by. */
internal fun <T> filteringListModelText(textFn: (T) -> String): (T) -> String = textFn

/** The text an item is shown with. */
internal fun <T> filteringListModelLabel(textFn: (T) -> String): (T) -> String = textFn

/** The filter input above a filtering list's items, showing [hintText] while empty. */
internal fun filteringListContent(state: StateCell<TextInputData>, hintText: String): NoriaContext.() -> Unit = {
  TextInput(state.textInputModel(), placeholder = hintText)
}
