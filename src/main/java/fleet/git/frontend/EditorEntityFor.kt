package fleet.git.frontend

import androidx.compose.runtime.State

import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorEntityKey

import noria.ui.components.editor.EditorData

/**
 * The editor entity the editor data belongs to, or null for an editor the host keeps no entity
 * for.
 */
fun editorEntityFor(editorDataState: State<EditorData>): EditorEntity? =
  editorDataState.value.meta[EditorEntityKey]
