/*
 * Builds the commit message input inside a box. It takes the default text input style, rebuilds
 * that style's padding when AI is present, and makes a placeholder naming the confirm-dialog
 * shortcut. It then renders a TextInput whose end adornment is AiButtonLambda. That adornment gets
 * the same editor model, so the AI button works on the message being edited.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.LayoutDirection
import fleet.common.ai.aiPresent
import noria.impl.Runtime
import noria.model.CommonTrigger
import noria.ui.components.TextInput
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.simplePlaceholderBuilder
import noria.ui.components.triggerToShortcut
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorModel

internal class CommitEditorBoxLambda(
  private val commitEditorModel: EditorModel,
  private val commitEditorData: EditorData,
  private val selectedCount: Int,
  private val conflictsCount: Int,
) : Function1<BoxScope, Unit> {
  override operator fun invoke(box: BoxScope) {
    Runtime.enterScope(box, 80)
    val defaultStyle = box.defaultTextInputStyle()
    Runtime.exitScope(box)
    // With AI available, the padding is resolved to fixed left-to-right values
    val adjustedStyle = if(aiPresent()) {
      // Top and bottom are kept as they are. Start and end are read as they resolve under
      // LayoutDirection.Ltr, whatever the box's own direction, and are put back as start and end.
      defaultStyle.copy(
          padding = PaddingValues(
              defaultStyle.padding.calculateStartPadding(LayoutDirection.Ltr),
              defaultStyle.padding.calculateTopPadding(),
              defaultStyle.padding.calculateEndPadding(LayoutDirection.Ltr),
              defaultStyle.padding.calculateBottomPadding()
          )
      )
    } else {
      defaultStyle
    }
    Runtime.enterScope(box, 81)
    // The text reads "Commit message, press <shortcut> to commit", where the shortcut is whatever
    // CommonTrigger.ConfirmDialog is bound to.
    val placeholderBuilder = box.simplePlaceholderBuilder(
      (("Commit message, press " + box.triggerToShortcut(CommonTrigger.ConfirmDialog)) + " to commit")
    )
    Runtime.exitScope(box)
    Runtime.enterScope(box, 84)
    // maxLines of Int.MAX_VALUE sets no line limit. The visible height is still capped by the 120
    // dp heightIn on the enclosing Box in CommitViewColumnLambda.
    box.TextInput(
      model = commitEditorModel,
      data = commitEditorData,
      maxLines = Int.MAX_VALUE,
      placeholder = placeholderBuilder,
      endAdornment = Runtime.closure(arrayOf<Any?>(selectedCount, conflictsCount, commitEditorModel), AiButtonLambda(selectedCount, conflictsCount, commitEditorModel)),
      alignment = Alignment.Top,
      editorStyle = adjustedStyle
    )
    Runtime.exitScope(box)
  }
}
