// Stand-in for the host's fleet.compose.theme package: the current theme and density, font settings,
// collecting the action context of a subtree for menus, background effects and test markers.
package fleet.compose.theme

import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noria.Composer
import noria.Local
import noria.NoriaContext
import noria.ReadScope
import noria.effect
import noria.localOf
import noria.model.ActionContext
import noria.model.Theme

val LocalTheme: Local<Theme> = localOf { Theme() }

/** The fonts the host loaded; headless, only the default family name. */
data class FontResources(val defaultFamily: String = "default")

data class FontRasterizationSettings(val antialiasing: Boolean = true, val subpixel: Boolean = false)

val LocalFontResources: Local<FontResources> = localOf { FontResources() }

val LocalFontRasterizationSettings: Local<FontRasterizationSettings> = localOf { FontRasterizationSettings() }

@get:JvmName("themeOf")
val ReadScope.theme: Theme
  get() = getCurrent(LocalTheme)

fun ReadScope.getTheme(): Theme = getCurrent(LocalTheme)

@JvmName("getThemeOf")
fun getTheme(scope: ReadScope): Theme = scope.getCurrent(LocalTheme)

@get:JvmName("densityOf")
val ReadScope.density: Density
  get() = getCurrent(LocalDensity)

fun ReadScope.getDensity(): Density = getCurrent(LocalDensity)

/** Alpha applied to secondary annotations (e.g. blame) for the current contrast setting. */
val contrast: Float = 0.8f

/** Decoration of popups (background, border, shadow); headless, an element of the chain. */
object DefaultPopupModifier : Modifier.Element

val defaultPopupModifier: Modifier = DefaultPopupModifier

/**
 * Gathers the action context of the subtree it is attached to (see [actionContextCollector]), so a
 * menu built outside the subtree sees it. Headless: whoever renders the modified node may call
 * [collect]; until then the context of the view being rendered is used.
 */
class ActionContextCollector {
  @Volatile
  private var collected: ActionContext? = null

  fun collect(actionContext: ActionContext) {
    collected = actionContext
  }

  fun collectActionContext(): ActionContext = collected ?: Composer.current()?.view?.actionContext ?: ActionContext.EMPTY
}

class ActionContextCollectorModifier(val collector: ActionContextCollector) : Modifier.Element

/** Attaches [collector]; when a layout carrying it renders, the collector gets the view's action context. */
fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier =
  this then ActionContextCollectorModifier(collector) then ComposedModifier { ctx ->
    collector.collect(ctx.composer.view.actionContext)
    this
  }

/** Like LaunchedEffect, but [block] runs on a background dispatcher. */
fun NoriaContext.LaunchedBackgroundEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  effect(*keys, block.javaClass) { withContext(Dispatchers.Default) { block() } }
}

/** Runs [block] once while this scope stays in the tree. */
fun NoriaContext.launchOnce(block: suspend CoroutineScope.() -> Unit) {
  effect(block = block)
}

/** Names a subtree for UI tests. */
class TestSubtreeModifier(val name: String) : Modifier.Element

fun Modifier.markTestSubtree(name: String): Modifier = this then TestSubtreeModifier(name)

/** Attaches test data ([value] under [key]) to a node. */
class TestDataModifier(val key: Any?, val value: Any?) : Modifier.Element

fun Modifier.testData(key: Any?, value: Any?): Modifier = this then TestDataModifier(key, value)

fun Color.toPaint(): org.jetbrains.skia.Paint = org.jetbrains.skia.Paint().also { it.color = argb.toInt() }
