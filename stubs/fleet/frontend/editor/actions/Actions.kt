// Stand-in for the host's fleet.frontend.editor.actions package: whether a document can be saved.
package fleet.frontend.editor.actions

import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity

/** A document can be saved when it was loaded from a file. */
fun DocumentEntity.isSavable(): Boolean = getDocumentFileEntity(this) != null
