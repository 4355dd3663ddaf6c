// Stand-in for the host's androidx.compose.foundation.layout package: the host's own layouts, which are
// NoriaContext extensions whose scopes are composition contexts. Headless: a layout records a node and
// renders its content inside it (and a context menu, when the modifier has one); size and padding
// modifiers change nothing.
package androidx.compose.foundation.layout

import androidx.compose.foundation.ClickElement
import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.ContextActionsElement
import fleet.compose.foundation.FocusDataElement
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.modifiers.MenuModifier
import noria.NoriaContext
import noria.node
import noria.scope
import noria.state

interface RowScope : NoriaContext {
  /**
   * Compose sizes a weighted child by its share of the space; this stub ignores weight.
   */
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = this
}

interface ColumnScope : NoriaContext {
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = this
}

interface BoxScope : NoriaContext {
  fun Modifier.matchParentSize(): Modifier = this
}

private class RowScopeImpl(ctx: NoriaContext) : RowScope, NoriaContext by ctx
private class ColumnScopeImpl(ctx: NoriaContext) : ColumnScope, NoriaContext by ctx
private class BoxScopeImpl(ctx: NoriaContext) : BoxScope, NoriaContext by ctx

object Arrangement {
  interface Horizontal
  interface Vertical
  interface HorizontalOrVertical : Horizontal, Vertical

  private data class Spaced(val space: Dp, val alignment: Any?) : HorizontalOrVertical
  private data class Named(val name: String) : HorizontalOrVertical

  val Top: Vertical = Named("Top")
  val Start: Horizontal = Named("Start")
  val SpaceBetween: HorizontalOrVertical = Named("SpaceBetween")

  fun spacedBy(space: Dp): HorizontalOrVertical = Spaced(space, null)
  fun spacedBy(space: Dp, alignment: Alignment.Horizontal): Horizontal = Spaced(space, alignment)
}

/**
 * A horizontal layout. [alignment]/[arrangement] are the host's alternative names of
 * [verticalAlignment]/[horizontalArrangement]; [ui] is an alternative name of [content].
 */
fun NoriaContext.Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
  verticalAlignment: Alignment.Vertical = Alignment.Top,
  propagateMinConstraints: Boolean = false,
  reversed: Boolean = false,
  alignment: Alignment.Vertical = verticalAlignment,
  arrangement: Arrangement.Horizontal = horizontalArrangement,
  ui: (RowScope.() -> Unit)? = null,
  content: RowScope.() -> Unit = {},
) {
  layoutNode("row", modifier) {
    val scope = RowScopeImpl(this)
    (ui ?: content)(scope)
    tooltip(modifier)
  }
}

/** A vertical layout; [ui] is an alternative name of [content]. */
fun NoriaContext.Column(
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  focusable: Boolean = false,
  focusTraversalGroup: Boolean = false,
  scrollable: Boolean = false,
  ui: (ColumnScope.() -> Unit)? = null,
  content: ColumnScope.() -> Unit = {},
) {
  layoutNode("column", modifier) {
    val scope = ColumnScopeImpl(this)
    (ui ?: content)(scope)
    tooltip(modifier)
  }
}

fun NoriaContext.Box(
  modifier: Modifier = Modifier,
  contentAlignment: Alignment = Alignment.Center,
  propagateMinConstraints: Boolean = false,
  content: BoxScope.() -> Unit = {},
) {
  layoutNode("box", modifier) {
    BoxScopeImpl(this).content()
    tooltip(modifier)
  }
}

/** A composed tooltip of [modifier], headless shown as if hovered: a "tooltip" node with its content. */
private fun NoriaContext.tooltip(modifier: Modifier) {
  modifier.elements.filterIsInstance<fleet.compose.theme.components.modifiers.TooltipModifier>().mapNotNull { it.content }.forEach { node("tooltip", content = it) }
}

/**
 * Compose's Spacer takes up the space its modifier gives it; this stub records no node at all.
 */
fun NoriaContext.Spacer(modifier: Modifier) {}

/**
 * Records a layout node. A click modifier on the layout (also inside a composed one) becomes its click
 * handler; its focus data and context actions are kept in the node's props under "focusData" and
 * "contextActions" (lists of [FocusDataElement] / [ContextActionsElement]).
 */
private fun NoriaContext.layoutNode(kind: String, modifier: Modifier, content: NoriaContext.() -> Unit) {
  val elements = modifier.elements.flatMap { e ->
    if (e is ComposedModifier) Modifier.(e.factory)(this).elements else listOf(e)
  }
  val click = elements.filterIsInstance<ClickElement>().lastOrNull()
  val props = buildMap {
    elements.filterIsInstance<FocusDataElement>().takeIf { it.isNotEmpty() }?.let { put("focusData", it) }
    elements.filterIsInstance<ContextActionsElement>().takeIf { it.isNotEmpty() }?.let { put("contextActions", it) }
  }
  val menu = elements.filterIsInstance<MenuModifier>().lastOrNull()
  node(kind, props = props, onClick = click?.let { c -> { c.onClick() } }) {
    content()
    if (menu != null) contextMenu(menu.items)
  }
}

/** A context menu, headless: a "contextMenu" control that opens (and closes) it as a popup with its "menu". */
private fun NoriaContext.contextMenu(items: () -> List<MenuItem>) = scope("contextMenu") {
  val open = state { false }
  node("contextMenu", onClick = { open.update { !it } })
  if (read(open)) node("popup", props = mapOf("close" to { open.value = false })) { Menu(items()) }
}

class PaddingValues(val start: Dp = 0.dp, val top: Dp = 0.dp, val end: Dp = 0.dp, val bottom: Dp = 0.dp) {
  fun calculateTopPadding(): Dp = top
  fun calculateBottomPadding(): Dp = bottom
}

fun PaddingValues(all: Dp): PaddingValues = PaddingValues(all, all, all, all)

fun PaddingValues(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): PaddingValues =
  PaddingValues(horizontal, vertical, horizontal, vertical)

fun PaddingValues.calculateStartPadding(layoutDirection: LayoutDirection): Dp =
  if (layoutDirection == LayoutDirection.Ltr) start else end

fun PaddingValues.calculateEndPadding(layoutDirection: LayoutDirection): Dp =
  if (layoutDirection == LayoutDirection.Ltr) end else start

/**
 * In Compose these size and padding modifiers constrain layout; here each returns the modifier
 * unchanged, so no size reaches the node.
 */
fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = this
fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = this
fun Modifier.fillMaxHeight(fraction: Float = 1f): Modifier = this
fun Modifier.width(width: Dp): Modifier = this
fun Modifier.height(height: Dp): Modifier = this
fun Modifier.size(width: Dp, height: Dp): Modifier = this
fun Modifier.widthIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = this
fun Modifier.heightIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = this
fun Modifier.padding(all: Dp): Modifier = this
fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = this
fun Modifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier = this
