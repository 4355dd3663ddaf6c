// Stand-in for the host's noria.model.components.editor package: markup data of editors.
package noria.model.components.editor

/** Names a text style of the editor's colour scheme. */
data class TextAttributesKey(val name: String)

/** What a markup range of an editor shows. */
data class MarkupData(val attributes: TextAttributesKey? = null, val layer: Int = 0)
