// Stand-in for the host's androidx.compose.ui package: the modifier chain and alignments.
// Headless: a modifier is a plain list of elements that nothing draws.
package androidx.compose.ui

import noria.NoriaContext

/** An ordered chain of modifier elements; the empty chain is the companion object. */
interface Modifier {
  val elements: List<Element> get() = emptyList()

  infix fun then(other: Modifier): Modifier =
    if (other === Modifier) this
    else if (this === Modifier) other
    else CombinedModifier(elements + other.elements)

  /** One entry of a chain; modifiers that carry data for the headless tree implement it. */
  interface Element : Modifier {
    override val elements: List<Element> get() = listOf(this)
  }

  companion object : Modifier
}

private class CombinedModifier(override val elements: List<Modifier.Element>) : Modifier

/** A modifier built while composing: the stand-in builds it at once with the given context. */
fun Modifier.noriaComposed(factory: Modifier.(NoriaContext) -> Modifier): Modifier = this then ComposedModifier(factory)

/** Kept unresolved until a rendering context is at hand. */
class ComposedModifier(val factory: Modifier.(NoriaContext) -> Modifier) : Modifier.Element

interface Alignment {
  interface Horizontal
  interface Vertical

  /**
   * Alignments here only compare by name. Compose's also compute offsets.
   */
  private data class Named(val name: String) : Alignment, Horizontal, Vertical

  companion object {
    val Center: Alignment = Named("Center")
    val Top: Vertical = Named("Top")
    val CenterVertically: Vertical = Named("CenterVertically")
    val Start: Horizontal = Named("Start")
    val End: Horizontal = Named("End")
  }
}
