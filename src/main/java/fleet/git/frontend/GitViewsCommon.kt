/*
 * Shared composables for the Git views: a placeholder for an uninitialized repository, a filter
 * popup button, a repository selector and a list with speed search for filter popups.
 * filterPopupButton builds its label from the FilterPopupButtonText and FilterPopupButtonIcon
 * callables and passes the popup body on to popupButton unchanged. filteringList feeds one
 * text-input state cell into the speed search, the list selection and the list content, so all
 * three see the same typed text.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.theme
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.ui.layout.defaultTabPlaceholder
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.model.ThemeKey
import noria.model.components.TextInputData
import noria.state
import noria.ui.components.hbox
import noria.ui.components.popupButton
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListCellHeight
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.withModifier

/**
 * Paints the island background behind the standard tab placeholder. The placeholder's action slot
 * is filled by uninitializedRepositoryPlaceholderAction, using actionId and buttonText.
 */
@Composable
internal fun NoriaContext.uninitializedRepositoryPlaceholder(
  iconKey: ThemeKey<String>,
  title: String,
  placeholder: String,
  actionId: GitActionId,
  buttonText: String,
) {
  withModifier(
    Modifier.background(theme[ThemeKeys.islandBackground])
  ) {
    defaultTabPlaceholder(iconKey, title, placeholder) {
      uninitializedRepositoryPlaceholderAction(actionId, buttonText)
    }
  }
}

@Composable
internal fun NoriaContext.filterPopupButton(
  text: String,
  default: Boolean,
  popupBuilder: @Composable NoriaContext.() -> Unit,
) {
  // Starts from the ghost button style and copies only its decorations, so the shape becomes 4dp
  // rounded corners and every other style setting stays as it was.
  val customized = ghostButtonStyle().let { old ->
    old.copy(decorations = old.decorations.copy(shape = RoundedCornerShape(4.dp)))
  }
  // popupButton passes in the current colors and whether the popup is shown, so the label color
  // and chevron direction follow the button's state.
  popupButton(
    buttonStyle = customized,
    content = { colors, popupShown ->
      withTooltip(text) {
        // The label and the chevron sit side by side in one row, and the full text is also shown
        // as a tooltip.
        hbox(listOf(FilterPopupButtonText(text, default, colors), FilterPopupButtonIcon(popupShown)))
      }
    },
    popupContent = popupBuilder
  )
}

// region repo-selector
@Composable
internal fun RowScope.repoSelector(
  pluginScope: PluginScope,
  selectedRepository: FileAddress,
  filterHeight: Dp,
  onConfirm: (ChangeScope, RepositoryEntity) -> Unit,
) {
    // Fixes the selector's height to filterHeight and centers the content built by
    // repoSelectorContent inside it.
    withModifier(
      Modifier.height(filterHeight)
    ) {
      Box(
        contentAlignment = Alignment.Center,
        content = repoSelectorContent(selectedRepository, pluginScope, onConfirm),
      )
    }
}

/**
 * Popups are 160dp wide and at most eight default list cells tall, for example 8 × 24dp = 192dp if
 * a cell is 24dp. The shared popup modifier is applied after these size limits.
 */
@Composable
internal inline fun NoriaContext.filterPopupStyleModifier(): Modifier {
  return Modifier
           .width(160.dp)
           .heightIn(max = defaultListCellHeight * 8)
           .then(defaultPopupModifier)
}

/**
 * By default state holds a new empty text input remembered at this call site. Pass in a state cell
 * to keep or share the typed filter text.
 */
@Composable
internal fun <T> NoriaContext.filteringList(
  state: StateCell<TextInputData> = state { TextInputData("") },
  items: List<T>,
  hintText: String,
  textFn: (T) -> String,
  onConfirm: (T) -> Unit,
) {
  // Speed search reads the same text state, but its own field is hidden and matches do not move
  // the cursor.
  val speedSearchOptions = SpeedSearchOptions.Custom(
    state { filteringListSpeedSearch },
    state,
    showSpeedSearchField = false,
    moveCursorStrategy = SpeedSearchOptions.MoveCursorStrategy.NONE,
  )
  // The list allows a single selection, is compact and keeps its scroll position when items
  // change. Its selection, text and label are built from state, onConfirm and textFn.
  val listModel = listModel(
    data = items,
    options = ListViewOptions(
      multiSelection = false,
      compactList = true,
      keepScrollPositionOnDataChange = true,
      speedSearchOptions = speedSearchOptions,
      contentPadding = PaddingValues(vertical = 4.dp),
      spacing = defaultListItemSpacing(),
    ),
    selection = filteringListModelSelection(state, onConfirm),
    text = filteringListModelText(textFn),
    label = filteringListModelLabel(textFn),
  )
  // autoFocus asks for focus when the list appears. filteringListFocus sets the focus properties,
  // and filteringListContent gets the shared state and the hint text.
  listView(
    model = listModel,
    modifier = Modifier.padding(vertical = 8.dp).focusProperties(filteringListFocus),
    content = filteringListContent(state, hintText),
    autoFocus = true,
  )
}
