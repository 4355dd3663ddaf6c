// Stand-in for the host's fleet.plugins.misc.frontend.editor.actions package: providers of the lines
// that trimming trailing whitespace must leave alone.
package fleet.plugins.misc.frontend.editor.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.DocumentEntity

/** The line ranges of [DocumentEntity] in which trailing whitespace is not trimmed. */
fun interface IgnoredLinesForTrimProvider {
  fun ignoredLines(document: DocumentEntity): List<LongRange>
}

/** A registered [IgnoredLinesForTrimProvider]; trimming skips the lines of every such provider. */
data class IgnoredLinesForTrimProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<IgnoredLinesForTrimProviderEntity>(IgnoredLinesForTrimProviderEntity::class, ::IgnoredLinesForTrimProviderEntity) {
    val providerAttr = requiredTransient<IgnoredLinesForTrimProvider>("provider")
  }

  val provider: IgnoredLinesForTrimProvider by providerAttr
}
