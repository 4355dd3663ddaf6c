package fleet.git.frontend

import andel.intervals.Interval
import fleet.diff.common.DiffFragment
import fleet.frontend.editor.EditorLayoutEntity
import fleet.util.incrementAndGet

// Zero-length interval placed at the start of the fragment's paint range.
internal val PaintRangeInterval = { fragment: DiffFragment ->
  val range = fragment.paintRange
  Interval<Long, Long>(EditorLayoutEntity.nextId.incrementAndGet(), range.start, range.start, false, false, fragment.id)
}
