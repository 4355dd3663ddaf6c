package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import fleet.compose.theme.components.checkbox.CheckboxState
import noria.NoriaContext

/**
 * Renders the staged-change gutter widget for one diff fragment; instances are plain lambdas from
 * a Noria context to Unit, so each holds the fragment's inputs until invoked.
 */
internal class StagedGutterWidgetRenderer(
  private val pluginScope: PluginScope,
  private val status: FileStatusEntity,
  private val diff: GitDocumentDiff,
  private val checkboxesState: Map<Long, CheckboxState>,
  private val fragmentId: Long,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    renderStagedGutterWidget(
      context,
      pluginScope,
      fleet.git.frontend.StageGutterWidget(
        status = status,
        diff = diff,
        checkboxesState = checkboxesState,
        fragmentId = fragmentId,
      )
    )
  }
}
