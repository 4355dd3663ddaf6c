/*
 * A gutter widget holding file status, document diff, checkbox state by fragment id, and one
 * fragment id.
 */
package fleet.git.frontend

import andel.lines.GutterWidget
import fleet.compose.theme.components.checkbox.CheckboxState

data class StageGutterWidget(
  val gitStatus: FileStatusEntity,
  val diff: GitDocumentDiff,
  val fragmentsState: Map<Long, CheckboxState>,
  val fragmentId: Long,
) : GutterWidget
