package fleet.git.frontend

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.StateCell
import noria.node
import noria.ui.components.split.SplitContext
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitState
import noria.ui.components.split.splitView

// The plain UI pieces of the conflict view: a popup with its style, a surface, a button with a
// dropdown, a progress placeholder and a horizontal split.

data class StyleShadow(val blurRadius: Dp, val spreadRadius: Dp, val color: Color)

data class StyleBorder(val thickness: Dp, val roundedCornersRadius: Dp, val color: Color)

data class StyleDecoration(val shadow: StyleShadow, val border: StyleBorder, val background: Color, val dropdownBackground: Color)

data class PopupStyle(val decoration: StyleDecoration, val innerPadding: PaddingValues)

/** The content of a [Popup]: it may ask to be told when the popup is closed. */
class PopupScope internal constructor(context: NoriaContext, private val closeHandlers: MutableList<() -> Unit>) : NoriaContext by context {
  fun onCloseRequested(handler: () -> Unit) {
    closeHandlers.add(handler)
  }
}

/** A popup; closing it (the node's "close" prop) runs the handlers given to [PopupScope.onCloseRequested]. */
fun NoriaContext.Popup(style: PopupStyle, content: PopupScope.() -> Unit) {
  // A new list on every render: the content registers its handlers again each time it runs.
  val closeHandlers = ArrayList<() -> Unit>()
  // The list is copied before the handlers run, so a handler that registers another does not
  // disturb the loop; the new one runs only on a later close.
  val close: () -> Unit = { closeHandlers.toList().forEach { it() } }
  node("popup", props = mapOf("style" to style, "close" to close)) {
    PopupScope(this, closeHandlers).content()
  }
}

@Suppress("UNUSED_PARAMETER")
fun NoriaContext.Surface(modifier: Modifier = Modifier, contentColor: Color? = null, content: NoriaContext.() -> Unit) {
  node("surface", props = mapOf("modifier" to modifier), content = content)
}

/** A button labelled [text]; its [dropdownItems] are shown as a menu under it. */
fun NoriaContext.TextButton(
  text: String,
  style: ButtonStyle? = null,
  shortcut: String? = null,
  icon: String? = null,
  dropdownItems: List<MenuItem> = emptyList(),
  onClick: () -> Unit,
) {
  // The menu is a child of the button and is only built when there are dropdown items.
  node("button", text = text, props = mapOf("style" to style, "shortcut" to shortcut, "icon" to icon), onClick = { onClick() }) {
    if (dropdownItems.isNotEmpty()) {
      Menu(dropdownItems)
    }
  }
}

fun NoriaContext.CenteredCircularProgress(modifier: Modifier = Modifier) {
  node("progress", props = mapOf("modifier" to modifier))
}

/** A split in a left and a right half, filled by [SplitContext.first] and [SplitContext.second]. */
fun NoriaContext.horizontalSplit(state: StateCell<SplitState>, content: SplitContext.() -> Unit) {
  // The SplitContext receiver is passed through, so content fills the halves with first and
  // second.
  splitView(SplitDirection.HORIZONTAL, state = state) { content() }
}

/** The left pane of a conflict view starts at a third of the width. */
fun leftMiddleSplitStateInit(): SplitState = SplitState(1f / 3f)

/** The result and right panes share the rest of the width equally. */
fun middleRightSplitStateInit(): SplitState = SplitState(0.5f)
