/*
 * Processes one git run by parsing its stdout and passing the records, with the shared offset and
 * emitted counters, to a GitLogRecordCollector that writes to the downstream collector. Only then
 * does it wait for the process and flag failure. Results go back to the caller through Ref cells
 * the caller owns.
 */
package fleet.git.frontend

import fleet.api.exec.Process
import fleet.api.getExitCode
import fleet.git.protocol.VcsGraphNode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.toList

internal class GitLogRunHandler(
  private val failed: Ref.BooleanRef,
  private val hasRecords: Ref.BooleanRef,
  private val flowCollector: FlowCollector<VcsGraphNode>,
  private val offset: Ref.LongRef,
  private val emitted: Ref.IntRef,
) {
  suspend operator fun invoke(
    stdout: Flow<String>,
    stderr: Flow<String>,
    process: Process,
  ) {
    // hasRecords is only ever cleared here, when parsing yields nothing, and never set true.
    parseRevList(stdout).onEmpty {
      hasRecords.element = false
    }.collect(GitLogRecordCollector(flowCollector, offset, emitted))
    // The exit status is read only after stdout has been fully collected.
    val exitStatus = process.wait()
    if (exitStatus.getExitCode() != 0) {
      if (GitLog.logger.isErrorEnabled) {
        GitLog.logger.error("git log has failed with exit code $exitStatus: ${stderr.toList().joinToString()}")
      }
      // A non-zero exit sets failed, and stderr is drained only for the error log.
      failed.element = true
    }
  }
}
