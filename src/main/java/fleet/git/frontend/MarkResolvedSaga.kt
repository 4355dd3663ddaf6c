/*
 * Marks a single file status as resolved by passing it to markFilesResolved as a one-element list.
 */
package fleet.git.frontend

import kotlin.collections.listOf

import kotlinx.coroutines.CoroutineScope

internal class MarkResolvedSaga(private val fileStatus: FileStatusEntity) {
  suspend operator fun invoke(coroutineScope: CoroutineScope) {
    markFilesResolved(files = listOf(fileStatus))
  }
}
