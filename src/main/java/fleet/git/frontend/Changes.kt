package fleet.git.frontend

import androidx.compose.runtime.Composable

import fleet.git.protocol.GitFileStatus

import noria.NoriaContext

/**
 * The changed files of every repository, as the git diff view lists them: the file statuses that
 * are not unchanged, ordered by address.
 */
@Composable
internal fun NoriaContext.changes(): List<FileStatusEntity> =
  FileStatusEntity.all()
    .filter { it.toSimpleStatus() != GitFileStatus.Unchanged }
    .sortedBy { it.address.toString() }
