// Stand-in for the host's fleet.frontend.icons package: the theme keys of the host's icons.
package fleet.frontend.icons

import noria.model.ThemeKey

object IconKeys {
  val Error: ThemeKey<String> = ThemeKey("icons.error")
  val Search: ThemeKey<String> = ThemeKey("icons.search")
  val add: ThemeKey<String> = ThemeKey("icons.add")
  val checkmark: ThemeKey<String> = ThemeKey("icons.checkmark")
  val chevronDown: ThemeKey<String> = ThemeKey("icons.chevronDown")
  val chevronUp: ThemeKey<String> = ThemeKey("icons.chevronUp")
  val configure: ThemeKey<String> = ThemeKey("icons.configure")
  val edit: ThemeKey<String> = ThemeKey("icons.edit")
  val moduleActive: ThemeKey<String> = ThemeKey("icons.moduleActive")
  val undo: ThemeKey<String> = ThemeKey("icons.undo")
  val warning: ThemeKey<String> = ThemeKey("icons.warning")

  object Ai {
    val assistant: ThemeKey<String> = ThemeKey("icons.ai.assistant")
  }

  object Vcs {
    val applyLeft: ThemeKey<String> = ThemeKey("icons.vcs.applyLeft")
    val applyRight: ThemeKey<String> = ThemeKey("icons.vcs.applyRight")
    val vcs: ThemeKey<String> = ThemeKey("icons.vcs.vcs")
  }
}
