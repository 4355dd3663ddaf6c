// Stand-in for the host's androidx.compose.ui.input.pointer package: pointer events and cursors. Headless,
// no pointer events arrive.
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier

enum class PointerEventType { Enter, Exit }

class PointerEvent

class PointerIcon private constructor(val name: String) {
  companion object {
    val Hand: PointerIcon = PointerIcon("Hand")
  }
}

fun Modifier.pointerHoverIcon(icon: PointerIcon): Modifier = this

fun Modifier.onPointerEvent(eventType: PointerEventType, onEvent: (PointerEvent) -> Unit): Modifier = this
