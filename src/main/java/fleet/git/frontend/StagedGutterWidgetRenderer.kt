/*
 * Turns stage-checkbox rendering into a plain NoriaContext callback. StagedGutterWidgetRenderer
 * captures the file status, diff, checkbox states and fragment id, and on invoke builds a
 * StageGutterWidget from them and renders it. convertToDeletedAndEmptyInterlinesData only wraps
 * its arguments in such a renderer.
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import fleet.compose.theme.components.checkbox.CheckboxState
import noria.NoriaContext

/**
 * Being a function type, an instance fits anywhere a (NoriaContext) -> Unit renderer is expected,
 * such as interline content.
 */
internal class StagedGutterWidgetRenderer(
  private val pluginScope: PluginScope,
  private val status: FileStatusEntity,
  private val diff: GitDocumentDiff,
  private val checkboxesState: Map<Long, CheckboxState>,
  private val fragmentId: Long,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.renderStagedGutterWidget(
      pluginScope,
      fleet.git.frontend.StageGutterWidget(
        gitStatus = status,
        diff = diff,
        fragmentsState = checkboxesState,
        fragmentId = fragmentId,
      )
    )
  }
}

/**
 * Content of the interline of a deleted fragment: the fragment's stage checkbox, which the deleted
 * lines cannot have in the gutter.
 */
internal fun convertToDeletedAndEmptyInterlinesData(
  pluginScope: PluginScope,
  fileStatus: FileStatusEntity,
  diff: GitDocumentDiff,
  fragmentsState: Map<Long, CheckboxState>,
  fragmentId: Long,
): (NoriaContext) -> Unit = StagedGutterWidgetRenderer(pluginScope, fileStatus, diff, fragmentsState, fragmentId)
