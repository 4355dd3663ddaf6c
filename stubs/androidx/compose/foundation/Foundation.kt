// Stand-in for the host's androidx.compose.foundation package: canvas, background, focus groups and
// click handling. Headless: nothing is drawn; a click modifier is kept so layouts can expose it.
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.ComposedModifier
import noria.NoriaContext
import noria.node

/** A canvas; headless, [onDraw] is not run. A clickable one (e.g. a gutter marker) is recorded as a "canvas" node. */
fun NoriaContext.Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
  val click = modifier.elements.flatMap { e -> if (e is ComposedModifier) Modifier.(e.factory)(this).elements else listOf(e) }
    .filterIsInstance<ClickElement>().lastOrNull() ?: return
  node("canvas", onClick = { click.onClick() })
}

@JvmName("CanvasOf")
fun Canvas(context: NoriaContext, modifier: Modifier, onDraw: DrawScope.() -> Unit) = context.Canvas(modifier, onDraw)

/**
 * Compose paints this background; this stub ignores it and returns the modifier unchanged.
 */
fun Modifier.background(color: Color): Modifier = this

fun Modifier.background(brush: Brush): Modifier = this

fun Modifier.focusGroup(): Modifier = this

/** The click handler of a modifier chain; a layout that carries it records it as its click handler. */
class ClickElement(val onClick: () -> Unit) : Modifier.Element

fun Modifier.onClick(onClick: () -> Unit): Modifier = this then ClickElement(onClick)
