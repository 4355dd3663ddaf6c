package fleet.git.frontend

import andel.intervals.Interval
import fleet.diff.common.DiffFragment
import fleet.frontend.editor.EditorLayoutEntity
import fleet.util.incrementAndGet

// Zero-length interval placed at the fragment's start offset.
internal val StartOffsetInterval = { fragment: DiffFragment ->
  val from = fragment.startOffset
  Interval<Long, Long>(EditorLayoutEntity.nextId.incrementAndGet(), from, from, false, false, fragment.id)
}
