// Stand-in for the host's noria.ui.components.split package: a view split in two resizable halves.
// Headless: a "split" node whose halves are "splitFirst"/"splitSecond" nodes.
package noria.ui.components.split

import noria.NoriaContext
import noria.StateCell
import noria.node
import noria.state

enum class SplitDirection { HORIZONTAL, VERTICAL }

/** The divider position, as the share of the first half. */
data class SplitState(val proportion: Float = 0.5f)

/** The split being built: its direction and state. */
class SplitModel(val direction: SplitDirection, val state: StateCell<SplitState>)

/** Receiver of a split's builder: fills the two halves. */
class SplitContext internal constructor(private val context: NoriaContext) {
  fun first(content: NoriaContext.() -> Unit) {
    context.node("splitFirst", content = content)
  }

  fun second(content: NoriaContext.() -> Unit) {
    context.node("splitSecond", content = content)
  }
}

/** A split view; [options] are the host's layout options for it (nothing headless). */
fun NoriaContext.splitView(
  direction: SplitDirection,
  options: Any? = null,
  state: StateCell<SplitState> = state { SplitState() },
  content: SplitContext.(SplitModel) -> Unit,
) {
  node("split", props = mapOf("direction" to direction)) {
    SplitContext(this).content(SplitModel(direction, state))
  }
}
