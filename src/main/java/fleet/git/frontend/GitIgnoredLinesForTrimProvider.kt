/*
 * Registers a trim provider that, for a document with a HEAD diff, reports the line ranges outside
 * every changed fragment, and an empty list otherwise.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragmentType
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.misc.frontend.editor.actions.IgnoredLinesForTrimProvider
import fleet.plugins.misc.frontend.editor.actions.IgnoredLinesForTrimProviderEntity
import fleet.util.singleOrNullOrThrow

internal fun ContributionScope.registerDiffIgnoredTrimProvider() {
  new(IgnoredLinesForTrimProviderEntity) {
    // Each right-side fragment that is not UNCHANGED becomes an inclusive range, so start 4 with
    // count 2 gives 4..5.
    it.set(IgnoredLinesForTrimProviderEntity.providerAttr, IgnoredLinesForTrimProvider { document ->
      lookupDocumentDiff(document, DiffType.HEAD).singleOrNullOrThrow()?.headDiff?.let { headDiff ->
        unmodifiedLines(headDiff.diff.rightSide(headDiff.document.text).filter { it.type != DiffFragmentType.UNCHANGED }.map { it.startLine..(it.startLine + it.lineCount - 1) }, document.text.lineCount - 1)
      } ?: emptyList()
    })
  }
}

// collects the line ranges lying between the given modified ranges, up to lastLineNo
private fun unmodifiedLines(lines: Sequence<LongRange>, lastLineNo: Long): List<LongRange> {
  val result = mutableListOf<LongRange>()
  var from = 0L

  // Ranges must come in ascending, non-overlapping order; 2..3 and 7..7 with lastLineNo 9 yield
  // 0..1, 4..6 and 8..9.
  lines.forEach {
    if (from < it.first) {
      result.add(from..(it.first - 1))
    }
    from = it.last + 1
  }

  // Covers the lines after the last modified range, if any remain.
  if (from <= lastLineNo) {
    result.add(from..lastLineNo)
  }

  return result
}
