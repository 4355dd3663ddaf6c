// Stand-in for the host's fleet.api package: file addresses and paths, file attributes, process exit status
// and backend progress. The workspace's host is this machine: paths are local paths read through java.nio.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes

/**
 * An absolute path on a host, as its list of segments ("/home/u/src" is [home, u, src]).
 * [joinToString] without arguments gives the path in the host's own form.
 */
class ProtocolPath(val segments: List<String>) : List<String> by segments {
  fun joinToString(): String = "/" + segments.joinToString("/")

  /** The segments of this path below [base], or an empty list when it is not below [base] (or [base] is null). */
  fun relativeSegmentsTo(base: ProtocolPath?): List<String> =
    if (base != null && segments.size >= base.size && segments.subList(0, base.size) == base.segments)
      segments.subList(base.size, segments.size)
    else
      emptyList()

  fun resolve(relative: String): ProtocolPath =
    ProtocolPath(segments + relative.split('/', '\\').filter { it.isNotEmpty() && it != "." })

  /** The local path this one stands for. */
  fun toNioPath(): Path = Paths.get(joinToString())

  override fun equals(other: Any?): Boolean = other is ProtocolPath && other.segments == segments
  override fun hashCode(): Int = segments.hashCode()
  override fun toString(): String = joinToString()

  companion object {
    fun of(path: Path): ProtocolPath = ProtocolPath(path.toAbsolutePath().normalize().map { it.toString() })

    fun of(path: String): ProtocolPath = of(Paths.get(path))
  }
}

/** A file on a host; the host of this machine is [LOCAL_HOST_ID]. */
data class FileAddress(val hostId: String, val path: ProtocolPath) {
  override fun toString(): String = "$hostId:${path.joinToString()}"

  companion object {
    const val LOCAL_HOST_ID: String = "local"

    /** The address of [path] on this machine. */
    fun local(path: Path): FileAddress = FileAddress(LOCAL_HOST_ID, ProtocolPath.of(path))

    fun serializer(): KSerializer<FileAddress> = FileAddressSerializer
  }
}

private object FileAddressSerializer : KSerializer<FileAddress> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.api.FileAddress", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: FileAddress) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): FileAddress {
    val s = decoder.decodeString()
    val path = s.substringAfter(':')
    return FileAddress(s.substringBefore(':'), ProtocolPath(path.split('/').filter { it.isNotEmpty() }))
  }
}

val FileAddress.name: String
  get() = path.lastOrNull() ?: ""

fun FileAddress.resolveChild(relative: String): FileAddress = FileAddress(hostId, path.resolve(relative))

/** How a process ended: with an exit code, or [Aborted] when it was cancelled. */
sealed class ExitStatus {
  data class Exited(val code: Int) : ExitStatus() {
    override fun toString(): String = code.toString()
  }

  data object Aborted : ExitStatus()
}

/** The exit code; an aborted process counts as -1. */
val ExitStatus.exitCode: Int
  @JvmName("exitCodeOf")
  get() = when (this) {
    is ExitStatus.Exited -> code
    ExitStatus.Aborted -> -1
  }

@JvmName("getExitCodeExt")
fun ExitStatus.getExitCode(): Int = exitCode

fun getExitCode(status: ExitStatus): Int = status.exitCode

/** Access to the files of a host. */
interface FsApi

class FileAttributes(
  /** Last modification time, in milliseconds since the epoch. */
  val lastModified: Long,
)

/** The attributes of the file at [path] (on this machine), or null when it does not exist. */
fun FsApi.fileAttributesOrNull(path: ProtocolPath): FileAttributes? =
  try {
    val attributes = Files.readAttributes(path.toNioPath(), BasicFileAttributes::class.java)
    FileAttributes(attributes.lastModifiedTime().toMillis())
  }
  catch (_: java.io.IOException) {
    null
  }

data class BackendProgressId(val id: UID)

enum class BackendProgressState { RUNNING }

/** A running task shown in the host's progress list; [progress] is a fraction in 0..1, null when unknown. */
data class BackendProgress(
  val id: BackendProgressId,
  val text: String,
  val message: String = "",
  val comment: String? = null,
  val exceptionName: String = "",
  val progressState: BackendProgressState = BackendProgressState.RUNNING,
  val indeterminate: Boolean = false,
  val cancelable: Boolean = false,
  val progress: Double? = null,
)

/** The id of a project root (a workspace folder) on a host. */
data class ProjectRootId(val id: UID)
