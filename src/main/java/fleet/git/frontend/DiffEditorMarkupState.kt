/*
 * Markup, interlines and widgets of a diff editor, each held as Long-keyed intervals.
 */
package fleet.git.frontend

import andel.intervals.Intervals
import noria.model.components.editor.MarkupData

data class DiffEditorMarkupState(val markup: Intervals<Long, MarkupData>, val interlines: Intervals<Long, Long>, val widgets: Intervals<Long, Long>)
