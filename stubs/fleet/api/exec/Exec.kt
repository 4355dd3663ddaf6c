// Stand-in for the host's fleet.api.exec package: a process running on this machine (the workspace's
// host), started through ProcessBuilder, with its output as flows of lines.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.future.await
import java.io.InputStream
import kotlin.concurrent.thread
import kotlin.coroutines.cancellation.CancellationException

/**
 * A running process. Its output is read as it comes (so it never blocks on a full pipe) and
 * buffered: [stdout] and [stderr] can be collected once each, before or after [wait].
 */
class Process private constructor(private val process: java.lang.Process) {
  @Volatile
  private var aborted = false

  val stdout: Flow<String> = lines(process.inputStream, "stdout")
  val stderr: Flow<String> = lines(process.errorStream, "stderr")

  /** Waits for the end; cancelling the caller kills the process. */
  suspend fun wait(): ExitStatus {
    try {
      val code = process.onExit().await().exitValue()
      return if (aborted) ExitStatus.Aborted else ExitStatus.Exited(code)
    }
    catch (e: CancellationException) {
      abort()
      throw e
    }
  }

  /** Kills the process (and its children); [wait] then gives [ExitStatus.Aborted]. */
  fun abort() {
    aborted = true
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }

  private fun lines(stream: InputStream, name: String): Flow<String> {
    val channel = Channel<String>(Channel.UNLIMITED)
    thread(isDaemon = true, name = "process ${process.pid()} $name") {
      try {
        stream.bufferedReader(Charsets.UTF_8).useLines { lines -> lines.forEach { channel.trySend(it) } }
      }
      catch (_: java.io.IOException) {
      }
      finally {
        channel.close()
      }
    }
    return channel.receiveAsFlow()
  }

  companion object {
    /**
     * Starts [command] in [workingDirectory] with [environment] added to this process's own.
     * [input] is written to the standard input, which is then closed.
     */
    fun start(
      command: List<String>,
      workingDirectory: ProtocolPath? = null,
      environment: Map<String, String> = emptyMap(),
      input: String? = null,
    ): Process {
      val builder = ProcessBuilder(command)
      if (workingDirectory != null) builder.directory(workingDirectory.toNioPath().toFile())
      builder.environment().putAll(environment)
      // a process that cannot start fails as the host's remote call would
      val process = try {
        builder.start()
      }
      catch (e: java.io.IOException) {
        throw fleet.rpc.core.RpcException("Cannot start ${command.first()}: ${e.message}", e)
      }
      val result = Process(process)
      thread(isDaemon = true, name = "process ${process.pid()} stdin") {
        try {
          process.outputStream.use { out -> if (input != null) out.write(input.toByteArray(Charsets.UTF_8)) }
        }
        catch (_: java.io.IOException) {
        }
      }
      return result
    }
  }
}
