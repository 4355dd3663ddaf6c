// Stand-in for the host's fleet.frontend.run.api.terminal package: plugins register preprocessors of
// the command lines typed into a run terminal.
package fleet.frontend.run.api.terminal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/** Rewrites a command line before the terminal runs it; by default it is left as it is. */
interface RunTerminalPreprocessor {
  fun preprocess(commandLine: String): String = commandLine
}

/** A registered [RunTerminalPreprocessor]; the terminal applies every such entity's preprocessor. */
data class RunTerminalPreprocessorEntity(override val eid: EID) : Entity {
  companion object : EntityType<RunTerminalPreprocessorEntity>(RunTerminalPreprocessorEntity::class, ::RunTerminalPreprocessorEntity) {
    val preprocessorAttr = requiredTransient<RunTerminalPreprocessor>("preprocessor")
  }

  val preprocessor: RunTerminalPreprocessor by preprocessorAttr
}
