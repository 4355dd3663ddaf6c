// Stand-in for the host's noria.ui.core package: scroll state and direction, the focus-node marker and
// boundaries (independently recomposed regions).
package noria.ui.core

import noria.NoriaContext
import noria.scope

enum class ScrollDirection { VERTICAL, HORIZONTAL, BOTH }

/** A scroll position; headless nothing scrolls. */
data class ScrollState(val offsetX: Float = 0f, val offsetY: Float = 0f) {
  companion object {
    fun empty(): ScrollState = ScrollState()
  }
}

/** Marks the node a test-data entry refers to as the focus node. */
val focusNode: Any = FocusNodeMarker

private object FocusNodeMarker {
  override fun toString(): String = "focusNode"
}

/** An independently recomposed region; headless it renders in its own scope. */
fun <R> NoriaContext.boundary(content: NoriaContext.() -> R): R = scope("boundary", content)
