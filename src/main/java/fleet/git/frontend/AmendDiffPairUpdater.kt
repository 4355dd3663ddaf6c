/*
 * Builds a transaction step that syncs an amend DiffPair. When the given working-copy editor no
 * longer exists, the pair is deleted. Otherwise the pair gets its renderable flag, a new head
 * editor built from the amend content, and both editor references. When both editors are present,
 * an AmendDocument links their documents.
 */
package fleet.git.frontend

import andel.text.LineEnding
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.diff.frontend.DiffEditorEntity
import fleet.diff.frontend.createDiffEditorEntity
import fleet.kernel.cascadeDelete
import fleet.kernel.plugins.PluginScope

internal class AmendDiffPairUpdater(
  private val workingCopyEditor: DiffEditorEntity?,
  private val pair: DiffPair,
  private val pairIsRenderable: Boolean,
  private val amendContent: Text?,
  private val pluginScope: PluginScope,
  private val amendLineEnding: LineEnding,
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {

    if (workingCopyEditor != null && !workingCopyEditor.exists()) {
      change.delete(pair)
    }
    else {
      change[pair, DiffPair.renderableAttr] = pairIsRenderable

      // When amendContent is null, no head editor is created and headEditorAttr is set to null.
      val amendEditor = amendContent?.let {
        change.createDiffEditorEntity(pluginScope = pluginScope,
                                      owner = pair,
                                      editorId = "head-editor",
                                      address = pair.address,
                                      content = it,
                                      lineEnding = amendLineEnding)
      }

      change[pair, DiffPair.workingCopyEditorAttr] = workingCopyEditor
      change[pair, DiffPair.headEditorAttr] = amendEditor

      if (workingCopyEditor != null && amendEditor != null) {
        // An AmendDocument already keyed by the working-copy document is reused unchanged, and a
        // new one is made only when none exists.
        val state = AmendDocument.workingCopyAttr.entity(workingCopyEditor.document) ?: change.new(AmendDocument) {
          it[AmendDocument.workingCopyAttr] = workingCopyEditor.document
          it[AmendDocument.amendCopyAttr] = amendEditor.document
        }
        change.cascadeDelete(pair, state)
      }
    }
  }
}
