// Stand-in for the host's fleet.compose.theme.keys package: the theme keys of colours, icons and text
// styles, with the values a theme without an entry for them returns, and the editor text attributes.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.text.TextSpec
import noria.model.Theme
import noria.model.ThemeKey
import noria.model.components.editor.TextAttributesKey

/**
 * Declares the colour, icon and text-style keys through two helpers that pair an id with a fixed
 * colour or with no value, and resolves editor text attributes in three steps: a theme entry named
 * after the key, then the built-in table, then empty attributes. Each lower-case getter returns
 * the same key object as its capitalised twin and carries its own JVM name, because both
 * properties would otherwise compile to one getter name.
 */
private fun color(id: String, argb: Long): ThemeKey<Color> = ThemeKey(id, Color(argb))

private fun icon(id: String): ThemeKey<String> = ThemeKey(id)

/** Colour and icon keys. Some keys are spelled in two cases; both name the same theme entry. */
object ThemeKeys {
  val GhostButtonOffTextDefault: ThemeKey<Color> = color("ghostButton.off.text.default", 0xFFDFE1E5)
  val GhostButtonOffTextDisabled: ThemeKey<Color> = color("ghostButton.off.text.disabled", 0xFF6F737A)
  val IslandBackground: ThemeKey<Color> = color("island.background", 0xFF1E1F22)

  @get:JvmName("getIslandBackgroundLower")
  val islandBackground: ThemeKey<Color> get() = IslandBackground
  val TextPrimary: ThemeKey<Color> = color("text.primary", 0xFFDFE1E5)
  val textSecondary: ThemeKey<Color> = color("text.secondary", 0xFFB4B8BF)
  val TextTertiary: ThemeKey<Color> = color("text.tertiary", 0xFF868A91)

  @get:JvmName("getTextTertiaryLower")
  val textTertiary: ThemeKey<Color> get() = TextTertiary
  val TextDisabled: ThemeKey<Color> = color("text.disabled", 0xFF6F737A)
  val tooltipTextPrimary: ThemeKey<Color> = color("tooltip.text.primary", 0xFFDFE1E5)
  val dangerousButtonBackgroundDefault: ThemeKey<Color> = color("dangerousButton.background.default", 0xFFC94F4F)
  val dropdownBackground: ThemeKey<Color> = color("dropdown.background", 0xFF2B2D30)
  val popupBackground: ThemeKey<Color> = color("popup.background", 0xFF2B2D30)
  val popupBorder: ThemeKey<Color> = color("popup.border", 0xFF43454A)
  val onPopupForeground: ThemeKey<Color> = color("onPopup.foreground", 0xFFDFE1E5)
  val gitDiffBackgroundAdded: ThemeKey<Color> = color("git.diff.background.added", 0xFF549159)
  val gitDiffBackgroundAddedInactive: ThemeKey<Color> = color("git.diff.background.added.inactive", 0xFF375239)
  val gitDiffBackgroundModified: ThemeKey<Color> = color("git.diff.background.modified", 0xFF3574F0)
  val gitDiffBackgroundModifiedInactive: ThemeKey<Color> = color("git.diff.background.modified.inactive", 0xFF2E436E)
  val gitDiffBackgroundDeleted: ThemeKey<Color> = color("git.diff.background.deleted", 0xFF868A91)
  val gitDiffBackgroundDeletedInactive: ThemeKey<Color> = color("git.diff.background.deleted.inactive", 0xFF4E5157)
  val gitDiffBackgroundConflict: ThemeKey<Color> = color("git.diff.background.conflict", 0xFFC94F4F)
  val gitDiffBackgroundBlame: ThemeKey<Color> = color("git.diff.background.blame", 0xFF3574F0)
  val chevronRightIcon: ThemeKey<String> = icon("icons.chevron.right")
  val closeSmallIcon: ThemeKey<String> = icon("icons.close.small")
}

/** Text style keys. */
object TextStyleKeys {
  val Default: ThemeKey<TextSpec> = ThemeKey("text.default", TextSpec("default"))

  @get:JvmName("getDefaultLower")
  val default: ThemeKey<TextSpec> get() = Default
  val defaultMultiline: ThemeKey<TextSpec> = ThemeKey("text.default.multiline", TextSpec("defaultMultiline"))
  val defaultSemiBold: ThemeKey<TextSpec> = ThemeKey("text.default.semibold", TextSpec("defaultSemiBold", weight = 600))
  val header2: ThemeKey<TextSpec> = ThemeKey("text.header2", TextSpec("header2", size = 16f, weight = 600))
}

/** How an editor text attribute key is drawn. */
data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null, val decoration: Decoration? = null) {
  data class Decoration(val borderColor: Color? = null)
}

private val defaultTextAttributes: Map<String, TextAttributes> = run {
  val added = Color(0xFF375239)
  val modified = Color(0xFF2E436E)
  val deleted = Color(0xFF4E5157)
  val conflict = Color(0xFF5E3838)
  mapOf(
    "diffAdded" to TextAttributes(backgroundColor = added),
    "diffAddedWithBorder" to TextAttributes(backgroundColor = added, decoration = TextAttributes.Decoration(Color(0xFF549159))),
    "diffAddedResolved" to TextAttributes(decoration = TextAttributes.Decoration(Color(0xFF549159))),
    "diffAddedWord" to TextAttributes(backgroundColor = Color(0xFF4A7A4E)),
    "diffModified" to TextAttributes(backgroundColor = modified),
    "diffModifiedResolved" to TextAttributes(decoration = TextAttributes.Decoration(Color(0xFF3574F0))),
    "diffModifiedWord" to TextAttributes(backgroundColor = Color(0xFF3D5A96)),
    "diffDeleted" to TextAttributes(backgroundColor = deleted),
    "diffDeletedWithBorder" to TextAttributes(backgroundColor = deleted, decoration = TextAttributes.Decoration(Color(0xFF868A91))),
    "diffDeletedResolved" to TextAttributes(decoration = TextAttributes.Decoration(Color(0xFF868A91))),
    "diffDeletedEmpty" to TextAttributes(),
    "diffConflict" to TextAttributes(backgroundColor = conflict),
    "diffConflictResolved" to TextAttributes(decoration = TextAttributes.Decoration(Color(0xFFC94F4F))),
    "transparent" to TextAttributes(),
  )
}

/** The attributes of [key]: the theme's entry "textAttributes.<name>" if it has one, else the defaults. */
fun Theme.textAttrs(key: TextAttributesKey): TextAttributes =
  values["textAttributes.${key.name}"] as? TextAttributes ?: defaultTextAttributes[key.name] ?: TextAttributes()
