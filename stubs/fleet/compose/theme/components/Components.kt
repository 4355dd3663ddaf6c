// Stand-in for the host's fleet.compose.theme.components package: themed texts, buttons, icons, menus
// and menu/list cells. Headless: each records a node of the rendered tree (noria.node) whose click runs
// its handler; styles and colours are plain values.
package fleet.compose.theme.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.FontRasterizationSettings
import fleet.compose.theme.FontResources
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.UiNode
import noria.model.ActionContext
import noria.model.Theme
import noria.model.ThemeKey
import noria.model.Trigger
import noria.node
import noria.state
import noria.scope
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.list.ListItemOpts
import noria.ui.events.HandlerScope

// region texts

/** How a text that does not fit is shortened. */
enum class Trim { Start, Middle, End }

/** A text with styled ranges and inline content placeholders, built by [buildThemedAnnotatedString]. */
class ThemedAnnotatedString(val text: String, val spans: List<Span>) {
  /** A styled range [start, end) of [text]; [inlineContentId] marks a placeholder for inline content. */
  data class Span(
    val start: Int,
    val end: Int,
    val style: ThemeKey<TextSpec>? = null,
    val color: Color? = null,
    val inlineContentId: String? = null,
  )

  class Builder(val theme: Theme) {
    private val text = StringBuilder()
    private val spans = ArrayList<Span>()

    val length: Int get() = text.length

    fun append(s: String) {
      text.append(s)
    }

    /** Appends [s] with [style] and/or [color]. */
    fun append(s: String, style: ThemeKey<TextSpec>? = null, color: Color? = null) {
      val start = text.length
      text.append(s)
      spans.add(Span(start, text.length, style, color))
    }

    /** Appends [block]'s text styled with [style] and/or [color]. */
    fun <R> withStyle(style: ThemeKey<TextSpec>? = null, color: Color? = null, block: Builder.() -> R): R {
      val start = text.length
      val r = block()
      spans.add(Span(start, text.length, style, color))
      return r
    }

    /** Appends a placeholder that the inline content registered under [id] fills. */
    fun appendInlineContent(id: String, alternateText: String = "\uFFFD") {
      val start = text.length
      text.append(alternateText)
      spans.add(Span(start, text.length, inlineContentId = id))
    }

    fun toThemedAnnotatedString(): ThemedAnnotatedString = ThemedAnnotatedString(text.toString(), spans.toList())
  }

  override fun toString(): String = text
}

fun NoriaContext.buildThemedAnnotatedString(builder: ThemedAnnotatedString.Builder.() -> Unit): ThemedAnnotatedString =
  ThemedAnnotatedString.Builder(theme).apply(builder).toThemedAnnotatedString()

/**
 * [text] in [style] and [color], with the ranges that [matcher] matches highlighted. The matcher is
 * the list's speed-search matcher; headless, any object whose `toString()` is the typed pattern.
 */
fun buildStringWithMatcher(text: String, matcher: Any?, style: ThemeKey<TextSpec>, color: Color): ThemedAnnotatedString {
  val spans = ArrayList<ThemedAnnotatedString.Span>()
  spans.add(ThemedAnnotatedString.Span(0, text.length, style, color))
  val pattern = matcher?.toString().orEmpty()
  if (pattern.isNotEmpty()) {
    val at = text.indexOf(pattern, ignoreCase = true)
    if (at >= 0) spans.add(ThemedAnnotatedString.Span(at, at + pattern.length, ThemeKey("text.match"), color))
  }
  return ThemedAnnotatedString(text, spans)
}

/** An inline content entry for [UiText]'s `inlineContent` map: [content] fills the placeholder [id]. */
fun NoriaContext.inlineContentElement(id: String, content: NoriaContext.(String) -> Unit): Pair<String, InlineTextContent> =
  id to InlineTextContent(
    placeholder = Placeholder(width = 16.sp, height = 16.sp, placeholderVerticalAlign = PlaceholderVerticalAlign.AboveBaseline),
    children = content,
  )

/** The compose text style that [key] gives in [theme]. */
fun composeStyle(
  key: ThemeKey<TextSpec>,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
): TextStyle = TextStyle(fontSize = theme[key].size.sp)

/** A themed text; [style] and [textStyle] are the same parameter, spelled two ways. */
fun NoriaContext.UiText(
  text: String,
  color: Color? = null,
  style: ThemeKey<TextSpec>? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  inlineContent: Map<String, InlineTextContent> = emptyMap(),
  maxLines: Int = Int.MAX_VALUE,
  modifier: Modifier = Modifier,
  trim: Trim = Trim.End,
  textStyle: ThemeKey<TextSpec>? = null,
) {
  textNode(text, color, style ?: textStyle, paragraphStyle, inlineContent, maxLines, modifier, trim)
}

fun NoriaContext.UiText(
  text: ThemedAnnotatedString,
  color: Color? = null,
  style: ThemeKey<TextSpec>? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  inlineContent: Map<String, InlineTextContent> = emptyMap(),
  maxLines: Int = Int.MAX_VALUE,
  modifier: Modifier = Modifier,
  trim: Trim = Trim.End,
  textStyle: ThemeKey<TextSpec>? = null,
) {
  textNode(text.text, color, style ?: textStyle, paragraphStyle, inlineContent, maxLines, modifier, trim)
}

/** A plain text in [style]. */
fun NoriaContext.Text(text: String, style: ThemeKey<TextSpec>? = null, modifier: Modifier = Modifier) {
  textNode(text, null, style, null, emptyMap(), Int.MAX_VALUE, modifier, Trim.End)
}

private fun NoriaContext.textNode(
  text: String,
  color: Color?,
  style: ThemeKey<TextSpec>?,
  paragraphStyle: NoriaParagraphStyle?,
  inlineContent: Map<String, InlineTextContent>,
  maxLines: Int,
  modifier: Modifier,
  trim: Trim,
) {
  val props = mapOf("color" to color, "style" to style, "paragraphStyle" to paragraphStyle, "maxLines" to maxLines, "trim" to trim, "modifier" to modifier)
  // Inline contents (e.g. an expand button inside a text) are rendered as children of the text.
  node("text", text = text, props = props) {
    for ((id, c) in inlineContent) scope(id) { c.children(this, id) }
  }
}

// endregion

// region buttons and icons

/** The foreground and background colours of a control. */
data class Colors(val foreground: Color = Color.Transparent, val background: Color = Color.Transparent)

/** The shape and border of a button. */
data class ButtonDecorations(val shape: Shape = RoundedCornerShape(4.dp), val borderColor: Color? = null)

data class ButtonStyle(val decorations: ButtonDecorations = ButtonDecorations(), val colors: Colors = Colors()) {
  companion object {
    val Primary: ButtonStyle = ButtonStyle(colors = Colors(Color(0xFFFFFFFFL), Color(0xFF3574F0L)))
    val Secondary: ButtonStyle = ButtonStyle(colors = Colors(Color(0xFFDFE1E5L), Color(0xFF2B2D30L)))
  }
}

fun NoriaContext.ghostButtonStyle(): ButtonStyle = ButtonStyle(colors = Colors(theme[ThemeKeys.GhostButtonOffTextDefault], Color.Transparent))

fun NoriaContext.tinyGhostButtonStyle(): ButtonStyle =
  ButtonStyle(ButtonDecorations(RoundedCornerShape(3.dp)), Colors(theme[ThemeKeys.GhostButtonOffTextDefault], Color.Transparent))

/**
 * A button labelled [text] (or [label]) and/or [icon]. A click runs [onClick] (also written as
 * [action] or as the trailing lambda).
 */
fun NoriaContext.Button(
  text: String? = null,
  modifier: Modifier = Modifier,
  icon: ThemeKey<String>? = null,
  style: ButtonStyle? = null,
  enabled: Boolean = true,
  label: String? = null,
  isDefault: Boolean = false,
  action: (HandlerScope.() -> Unit)? = null,
  onClick: (HandlerScope.() -> Unit)? = null,
) {
  buttonNode("button", text ?: label, icon, style, enabled, isDefault, modifier, onClick ?: action)
}

fun NoriaContext.PrimaryButton(
  text: String? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  label: String? = null,
  isDefault: Boolean = false,
  onClick: HandlerScope.() -> Unit,
) {
  buttonNode("button", text ?: label, null, ButtonStyle.Primary, enabled, isDefault, modifier, onClick)
}

fun NoriaContext.GhostButton(
  icon: ThemeKey<String>,
  style: ButtonStyle? = null,
  enabled: Boolean = true,
  modifier: Modifier = Modifier,
  onClick: HandlerScope.() -> Unit,
) {
  buttonNode("button", null, icon, style ?: ghostButtonStyle(), enabled, false, modifier, onClick)
}

private fun NoriaContext.buttonNode(
  kind: String,
  text: String?,
  icon: ThemeKey<String>?,
  style: ButtonStyle?,
  enabled: Boolean,
  isDefault: Boolean,
  modifier: Modifier,
  onClick: (HandlerScope.() -> Unit)?,
) {
  node(
    kind,
    text = text ?: icon?.id,
    enabled = enabled,
    props = mapOf("icon" to icon, "style" to style, "isDefault" to isDefault, "modifier" to modifier),
    onClick = { if (enabled) onClick?.invoke(this) },
  )
}

/** An icon; [overrideThemeValues] (or [colors]) replace the colours of the icon's layers by name. */
fun NoriaContext.Icon(
  iconKey: ThemeKey<String>,
  modifier: Modifier = Modifier,
  overrideThemeValues: Map<String, Color>? = null,
  colors: Map<String, Color>? = null,
) {
  node("icon", text = iconKey.id, props = mapOf("colors" to (overrideThemeValues ?: colors), "modifier" to modifier))
}

@JvmName("IconOf")
fun Icon(
  context: NoriaContext,
  iconKey: ThemeKey<String>,
  modifier: Modifier = Modifier,
  overrideThemeValues: Map<String, Color>? = null,
  colors: Map<String, Color>? = null,
) {
  context.Icon(iconKey, modifier, overrideThemeValues, colors)
}

/** [content] with a tooltip [text] (mentioning the shortcut of [trigger], if any); recorded as a "tooltip" node around it. */
fun NoriaContext.withTooltip(text: String, trigger: Trigger? = null, content: NoriaContext.() -> Unit) {
  node("tooltip", text = text, props = mapOf("trigger" to trigger)) { content() }
}

/**
 * Content that may take a moment: the host shows [loading] until a short delay has passed and then
 * [builder]; headless there is no delay, so [builder] is rendered.
 */
fun NoriaContext.Delayed(loading: (NoriaContext.() -> Unit)? = null, builder: NoriaContext.() -> Unit) {
  scope("delayed") { builder() }
}

// endregion

// region menus

/** An entry of a menu: see [Menu], [buildMenu]. */
sealed class MenuItem {
  /**
   * A menu entry that runs [callback] with the menu's action context. Its text is given as [text],
   * [title] or [actionId]; its callback as [action], [onAction], [perform] or the trailing lambda.
   */
  class Action(
    text: String? = null,
    val enabled: Boolean = true,
    title: String? = null,
    actionId: String? = null,
    val icon: ThemeKey<String>? = null,
    val shortcut: String? = null,
    val description: String? = null,
    val reserveIconSpace: Boolean = false,
    val closePopupOnAction: Boolean = true,
    val backgroundStyle: ThemeKey<Color>? = null,
    onAction: ((ActionContext) -> Unit)? = null,
    perform: ((ActionContext) -> Unit)? = null,
    action: ((ActionContext) -> Unit)? = null,
  ) : MenuItem() {
    val text: String = text ?: title ?: actionId ?: ""
    val callback: ((ActionContext) -> Unit)? = action ?: onAction ?: perform

    override fun toString(): String = "Action($text)"
  }

  /** A submenu. */
  class Group(val title: String, val enabled: Boolean = true, val children: List<MenuItem>) : MenuItem() {
    constructor(title: String, vararg items: MenuItem) : this(title, true, items.toList())

    override fun toString(): String = "Group($title, $children)"
  }

  class Header(val text: String) : MenuItem() {
    override fun toString(): String = "Header($text)"
  }

  object Separator : MenuItem() {
    override fun toString(): String = "Separator"
  }
}

/** The items without the nulls (items that do not apply). */
fun buildMenu(vararg items: MenuItem?): List<MenuItem> = items.filterNotNull()

fun buildMenu(items: List<MenuItem?>): List<MenuItem> = items.filterNotNull()

/** A menu: a "menu" node with a node per item; choosing an action item runs its callback. */
fun NoriaContext.Menu(items: List<MenuItem>, modifier: Modifier = Modifier) {
  node("menu", props = mapOf("modifier" to modifier)) {
    items.forEachIndexed { i, item -> scope(i) { menuItemNode(item) } }
  }
}

@JvmName("MenuOf")
fun Menu(context: NoriaContext, items: List<MenuItem>, modifier: Modifier = Modifier) {
  context.Menu(items, modifier)
}

private fun NoriaContext.menuItemNode(item: MenuItem) {
  when (item) {
    is MenuItem.Action -> {
      var self: UiNode? = null
      self = node(
        "menuItem",
        text = item.text,
        enabled = item.enabled,
        props = mapOf("icon" to item.icon, "shortcut" to item.shortcut, "description" to item.description),
        onClick = {
          if (item.enabled) {
            item.callback?.invoke(actionContext)
            if (item.closePopupOnAction) closeEnclosingPopup(self)
          }
        },
      )
    }
    is MenuItem.Group -> node("menuGroup", text = item.title, enabled = item.enabled) {
      item.children.forEachIndexed { i, child -> scope(i) { menuItemNode(child) } }
    }
    is MenuItem.Header -> node("menuHeader", text = item.text)
    MenuItem.Separator -> node("separator")
  }
}

/** Closes the nearest popup node above [node] (popups keep their close function in the "close" prop). */
private fun closeEnclosingPopup(node: UiNode?) {
  var n = node?.parent
  while (n != null) {
    if (n.kind == "popup") {
      (n.props["close"] as? Function0<*>)?.invoke()
      return
    }
    n = n.parent
  }
}

/** The search bar of a menu: its placeholder and the text input model of what was typed. */
class MenuSearchOptions(val searchPlaceholderText: String, val searchBarState: TextInputModel)

/** Which item of a menu shows its submenu ([key]) and whether the pointer is inside the submenu. */
data class ActiveSubmenuState(val key: Int, val submenuEntered: Boolean = false)

/**
 * A menu of [itemsCount] items rendered by [content]; [submenuBuilder] renders the submenu of an item.
 * Headless, every item is rendered in a "menu" node.
 */
fun NoriaContext.MenuWithSubmenu(
  itemsCount: Int,
  modifier: Modifier = Modifier,
  searchOptions: MenuSearchOptions? = null,
  compact: Boolean = false,
  submenuBuilder: (NoriaContext.(index: Int) -> Unit)? = null,
  content: NoriaContext.(index: Int, opts: ListItemOpts) -> Unit,
) {
  node("menu", props = mapOf("modifier" to modifier, "compact" to compact)) {
    if (searchOptions != null) TextInput(searchOptions.searchBarState, placeholder = searchOptions.searchPlaceholderText)
    for (i in 0 until itemsCount) scope(i) { content(i, ListItemOpts()) }
  }
}

// endregion

// region list and menu cells

/** The colours of a list or menu cell in its current state (selected, focused, ...). */
data class ItemCellColors(val text: Color, val secondaryText: Color, val fill: Color)

fun NoriaContext.itemCellColors(opts: ListItemOpts): ItemCellColors =
  ItemCellColors(theme[ThemeKeys.TextPrimary], theme[ThemeKeys.textSecondary], Color.Transparent)

/** A menu cell showing an action; the click is handled by the list the cell is in. */
fun actionItemCell(context: NoriaContext, opts: ListItemOpts, text: String, enabled: Boolean = true, icon: ThemeKey<String>? = null) {
  context.node("menuItem", text = text, enabled = enabled, props = mapOf("icon" to icon, "opts" to opts))
}

fun headerItemCell(context: NoriaContext, opts: ListItemOpts, title: String, tooltip: String? = null, icon: ThemeKey<String>? = null) {
  context.node("menuHeader", text = title, props = mapOf("tooltip" to tooltip, "icon" to icon, "opts" to opts))
}

fun separatorItemCell(context: NoriaContext) {
  context.node("separator")
}

/** A menu cell that opens a submenu: [content] and [trailing] (e.g. a chevron) get the cell colours. */
fun NoriaContext.groupItemCell(
  title: String,
  enabled: Boolean = true,
  description: String? = null,
  tooltip: String? = null,
  icon: ThemeKey<String>? = null,
  indent: Boolean = false,
  hasSubmenu: Boolean = true,
  opts: ListItemOpts,
  content: (NoriaContext.(ItemCellColors) -> Unit)? = null,
  trailing: (NoriaContext.(ItemCellColors) -> Unit)? = null,
) {
  val colors = itemCellColors(opts)
  node("menuGroup", text = title, enabled = enabled, props = mapOf("description" to description, "tooltip" to tooltip, "icon" to icon, "indent" to indent)) {
    content?.invoke(this, colors)
    trailing?.invoke(this, colors)
  }
}

@JvmName("groupItemCellOf")
fun groupItemCell(
  context: NoriaContext,
  title: String,
  enabled: Boolean = true,
  description: String? = null,
  tooltip: String? = null,
  icon: ThemeKey<String>? = null,
  indent: Boolean = false,
  hasSubmenu: Boolean = true,
  opts: ListItemOpts,
  content: (NoriaContext.(ItemCellColors) -> Unit)? = null,
  trailing: (NoriaContext.(ItemCellColors) -> Unit)? = null,
) {
  context.groupItemCell(title, enabled, description, tooltip, icon, indent, hasSubmenu, opts, content, trailing)
}

/**
 * A cell with a submenu: renders [content]; while [isActive] or hovered, [submenu] is rendered too.
 * [showArrow] is whether the cell shows a submenu arrow. Headless there is no pointer: clicking the
 * "submenuCell" node stands for hovering the cell (and clicking again for leaving it).
 */
fun NoriaContext.submenuCell(
  isActive: Boolean,
  showArrow: Boolean,
  submenuState: MutableState<ActiveSubmenuState?>,
  content: NoriaContext.() -> Unit,
  submenu: (NoriaContext.() -> Unit)?,
) {
  val hovered = state { false }
  node("submenuCell", onClick = submenu?.let { { hovered.value = !hovered.value } }) { scope("cell") { content() } }
  if ((isActive || hovered.value) && submenu != null) node("submenu") { submenu() }
}

/**
 * A cell whose submenu opens on hover: hovering makes [submenuState] point at [key]; while it does,
 * [submenuRenderer] renders the submenu. Headless there is no pointer: clicking the cell's node
 * stands for hovering it (and clicking again for leaving it).
 */
fun NoriaContext.submenuOnHoverCell(
  key: Int,
  opts: ListItemOpts,
  enabled: Boolean = true,
  itemCanParticipateInSubmenu: Boolean = true,
  submenuState: MutableState<ActiveSubmenuState?>,
  content: NoriaContext.(ListItemOpts) -> Unit,
  submenuRenderer: (() -> Unit)? = null,
) {
  val hoverable = enabled && itemCanParticipateInSubmenu && submenuRenderer != null
  node("submenuCell", enabled = hoverable, onClick = {
    if (hoverable) submenuState.value = if (submenuState.value?.key == key) null else ActiveSubmenuState(key)
  }) { content(opts) }
  if (hoverable && submenuState.value?.key == key && submenuRenderer != null) {
    node("submenu") { submenuRenderer() }
  }
}

// endregion
