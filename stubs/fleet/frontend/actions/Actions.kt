// Stand-in for the host's fleet.frontend.actions package: the host's data keys of the action context
// and accessors for the window and editor an action runs in.
package fleet.frontend.actions

import fleet.common.document.EditorEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ContextFile
import noria.model.ActionContext
import noria.model.DataKey

object FleetDataKeys {
  /** The editor that had the focus last. */
  val lastEditorEntity: DataKey<EditorEntity> = DataKey("lastEditorEntity")

  /** The files an action applies to (selected in a tree, or the file of the editor). */
  val files: DataKey<List<ContextFile>> = DataKey("files")

  /** The window the action runs in; the host puts it into every context it builds. */
  val window: DataKey<WindowEntity> = DataKey("window")
}

/** The editor of this context, null when the action does not run in an editor. */
@get:JvmName("editorEntityOf")
val ActionContext.editorEntity: EditorEntity?
  get() = this[FleetDataKeys.lastEditorEntity]

fun ActionContext.getEditorEntity(): EditorEntity? = editorEntity

/** The window of this context; fails when the context carries none. */
@get:JvmName("windowEntityOf")
val ActionContext.windowEntity: WindowEntity
  get() = this[FleetDataKeys.window] ?: throw IllegalStateException("the action context has no window")

fun ActionContext.getWindowEntity(): WindowEntity = windowEntity
