package fleet.git.frontend

import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
import fleet.kernel.change

import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import noria.model.ActionBuilder

/**
 * The "Save File" action of the working-copy editor in the diff view: it writes the editor's
 * document to its file. A document without a file has nothing to save.
 */
internal fun ActionBuilder.saveFileAction(editor: EditorEntity) {
  callback {
    coroutineScope.launch {
      val file = editor.document.documentFileEntity ?: return@launch
      // The text is read once, so the text written and the text recorded as saved are the same
      // even if the document changes during the write.
      val text = editor.document.text
      withContext(Dispatchers.IO) {
        Files.writeString(file.fileAddress.path.toNioPath(), text.toString())
      }
      // Only reached when the write returned; a failed write throws before this, and the saved
      // text stays as it was.
      change { file[DocumentFileEntity.savedTextAttr] = text }
    }
  }
}
