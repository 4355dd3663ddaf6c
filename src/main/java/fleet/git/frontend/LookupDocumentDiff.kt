package fleet.git.frontend

import com.jetbrains.rhizomedb.entities

import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.util.singleOrNullOrThrow

/**
 * The git diffs of [document] of the given type; at most one per type is expected, which callers
 * check with singleOrNullOrThrow.
 */
fun lookupDocumentDiff(document: DocumentEntity, diffType: DiffType): List<GitDocumentDiff> =
  entities(GitDocumentDiff.documentAttr, document).filter { it.diffType == diffType }

/**
 * The diff of the editor's document against HEAD, or null when the document has none.
 */
fun docVsHeadDiffFor(editor: EditorEntity): GitDocumentDiff? =
  lookupDocumentDiff(editor.document, DiffType.HEAD).singleOrNullOrThrow()
