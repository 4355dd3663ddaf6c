/*
 * Renders the end adornment of the commit message input. When aiPresent() is true, it reads the
 * CommitSpinner state and passes it, the two counts and a focus action to aiButtonView; otherwise
 * it renders nothing.
 */
package fleet.git.frontend

import androidx.compose.ui.Modifier
import fleet.common.ai.aiPresent
import fleet.compose.foundation.focusData
import noria.NoriaContext
import noria.impl.Runtime
import noria.state
import noria.ui.components.editor.EditorModel

internal class AiButtonLambda(
  private val selectedCount: Int,
  private val conflictsCount: Int,
  private val commitEditorModel: EditorModel,
) : Function1<NoriaContext, Unit> {
  override operator fun invoke(context: NoriaContext) {
    if(aiPresent()) {
      Runtime.enterScope(context, 82)
      // The spinner obtained here goes both to aiButtonView and into AiButtonFocusAction, so the
      // view and the focus action work on one state object.
      val spinner = context.state(CommitSpinner)
      Runtime.exitScope(context)
      Runtime.enterScope(context, 83)
      context.aiButtonView(
        spinner,
        selectedCount,
        conflictsCount,
        Modifier.focusData(Runtime.closure(arrayOf<Any?>(selectedCount, conflictsCount, commitEditorModel, spinner), AiButtonFocusAction(selectedCount, conflictsCount, commitEditorModel, spinner)))
      )
      Runtime.exitScope(context)
    }
  }
}
