// Stand-in for the host's noria.model.components package: data of text inputs and tree paths.
package noria.model.components

/** The content of a text input; [interim] is text being composed (not yet committed), if any. */
data class TextInputData(val content: String, val interim: String? = null) {
  val text: String get() = interim ?: content
}

/** The keys from a tree's root to one of its items. */
data class TreePath(val keys: List<Any?>)
