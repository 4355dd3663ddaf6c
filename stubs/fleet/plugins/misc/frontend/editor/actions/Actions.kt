// Stand-in for the host's fleet.plugins.misc.frontend.editor.actions package: providers of the lines
// that trimming trailing whitespace must leave alone, and the trimming itself.
package fleet.plugins.misc.frontend.editor.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import andel.operation.Operation
import andel.text.textLines
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.editDocument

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

/**
 * The host's trimming of trailing whitespace (spaces, tabs) in [document], except on the lines a provider ignores;
 * one edit per line, from the last up, so that what follows the edits (the caret) stays on its line.
 */
fun ChangeScope.trimTrailingWhitespace(document: DocumentEntity) {
  val ignored = IgnoredLinesForTrimProviderEntity.all().flatMap { it.provider.ignoredLines(document) }
  val lines = document.text.textLines()
  for (i in lines.size - 1 downTo 0) {
    val line = document.text.substring(lines.line(i).fromChar, lines.line(i).toChar)
    val kept = line.trimEnd(' ', '\t').length
    if (kept < line.length && ignored.none { i in it }) editDocument(document, Operation.replace(lines.line(i).fromChar + kept, line.substring(kept), ""))
  }
}
