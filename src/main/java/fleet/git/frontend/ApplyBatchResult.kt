/*
 * Turns the outcome of a finished git command batch into database changes: it confirms or fails
 * the batch request, then drops the lock of each command.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.git.common.GitOutput
import kotlin.jvm.internal.Ref

private class ApplyBatchResult(private val output: Ref.ObjectRef<GitOutput?>, private val batch: List<GitCommand>, private val indexMTime: Long, private val executor: RepositoryCommandsExecutor) : (ChangeScope) -> Unit {
  override operator fun invoke(scope: ChangeScope) {
    // A null output also fails, because a null exitCode never equals 0; the index mtime is
    // recorded only on success.
    if (output.element?.exitCode == 0) {
      scope.confirmRequest(batch, indexMTime)
    } else {
      scope.failRequest(batch)
    }
    // release the locks held by the commands of this batch
    batch.forEach { command ->
      scope[executor, RepositoryCommandsExecutor.locksAttr] = executor.locks.remove(command.id)
    }
  }

}
