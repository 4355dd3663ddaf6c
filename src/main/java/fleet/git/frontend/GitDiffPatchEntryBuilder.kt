/*
 * Builds the two side editors for a Git diff view of one file, falling back to the base builder
 * when there is no document diff. Otherwise the left side gets per-fragment markup with apply
 * widgets, plus a Save File action when the document is savable. The right side is rebuilt from
 * the document diff: the staged diff drives a gutter extender, the dynamic markup replaces the
 * editor's markup, and deleted, empty and modified interlines and stage buttons are added on top
 * of what the editor already has. Both sides are then wrapped by diffEditor, and only the right
 * side gets interlines.
 */
package fleet.git.frontend

import andel.lines.LineBasedHeight

import fleet.diff.common.DiffFragmentType
import fleet.diff.frontend.ApplyChunk
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.DiffSideEditorMarkup
import fleet.diff.frontend.DiffSideEditorWithReader
import fleet.diff.frontend.PatchEntryBuilder
import fleet.diff.frontend.applyMarkup
import fleet.diff.frontend.diffEditor
import fleet.diff.frontend.getLeftMarkupColors
import fleet.diff.frontend.revertWidget
import fleet.diff.frontend.singleFragmentMarkup
import fleet.frontend.editor.actions.isSavable
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.editor.EditorEntityKey
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope

import noria.model.buildAction

internal class GitDiffPatchEntryBuilder internal constructor(private val pluginScope: PluginScope,
                                                           private val status: FileStatusEntity,
                                                           private val documentDiff: GitDocumentDiff?,
                                                           private val editorLineHeight: Float
) : PatchEntryBuilder() {


  override fun makeEditors(
    left: DiffSideEditorWithReader,
    right: DiffSideEditorWithReader,
  ) = when (documentDiff) {
    // Without a document diff there is no staging data, so the base pairing is used unchanged.
    null -> super.makeEditors(left, right)
    else -> {
      leftDiffEditor(left, right) to rightDiffEditor(right, left)
    }
  }

  @Suppress("UnsafeCallOnNullableType")
  fun leftDiffEditor(
    left: DiffSideEditorWithReader,
    right: DiffSideEditorWithReader,
  ): DiffSideEditor {
    // The entity comes from the right editor's metadata; the non-null assertion throws if the key
    // is absent.
    val editor = right.editor.data.meta[EditorEntityKey]!!

    var markup = DiffSideEditorMarkup()
    // zip pairs fragments by position and stops at the shorter list, so any extra fragments on
    // either side get no markup.
    left.reader.fragments().zip(right.reader.fragments()).forEach { (leftFragment, rightFragment) ->
      val revertFragment = ApplyChunk(
        left = leftFragment.editRange,
        right = rightFragment.editRange,
        editorText = left.editor.data.text,
        editorEntity = editor
      )
      // append returns a new markup value, so it must be reassigned for the fragments to build up.
      markup = markup.append(singleFragmentMarkup(
        myDiffFragment = leftFragment,
        otherDiffFragments = listOf(rightFragment),
        viewLayouts = listOf(right.editor.data.linesLayout),
        markupColors = getLeftMarkupColors(),
        widget = revertWidget(revertFragment, IconKeys.Vcs.applyLeft),
      ))
    }

    val diffEditor = diffEditor(
      sideEditor = left.copy(editor = applyMarkup(left.editor, markup)),
      otherSide = right,
      withInterline = false,
    )

    // When the document is not savable, the left editor carries no actions at all.
    return diffEditor.copy(
      actions = if (editor.document.isSavable()) listOf(buildAction(GitActionId.GitSaveFile.id, "Save File") { saveFileAction(editor) }) else emptyList()
    )
  }


  @Suppress("UnsafeCallOnNullableType")
  fun rightDiffEditor(
    our: DiffSideEditorWithReader,
    their: DiffSideEditorWithReader,
  ): DiffSideEditor {

    // Throws IllegalArgumentException if documentDiff is null; makeEditors only calls this when it
    // is non-null.
    require(documentDiff != null)

    val editor = our.editor

    // Computed once so that the interlines and the gutter widgets show the same stage state.
    val stageButtonsState = getStageCheckboxesState(status, documentDiff)

    // The height is expressed in hundredths of a line: a height of 8 with a line height of 16
    // gives 8 / 16 * 100 = 50, and toLong truncates any fraction.
    val emptyInterlineHeight = LineBasedHeight((EmptyDiffInterline.height.value / editorLineHeight * 100).toLong())

    val gutterExtenderDiff = documentDiff.stagedDiff
    val headStagedFragmentDiff = documentDiff.headStagedFragmentsDiff
    val dynamicMarkupData = documentDiff.dynamicData.markup

    // fragments left unchanged between HEAD and the staged version are excluded from the gutter
    val headToStagedUnchangedBeforeIndices = headStagedFragmentDiff.filter { it.value == DiffFragmentType.UNCHANGED }.keys

    val gutterExtender =
      makeGutterExtenderProviderForDiff(gutterExtenderDiff, headToStagedUnchangedBeforeIndices)

    val dynamicMarkup = dynamicMarkupData.markup

    val dynamicInterlines = dynamicMarkupData.interlines

    // Existing interlines come first, then the converted deleted or empty ones, then the modified
    // ones.
    val interlines = our.editor.data.interlines +
                     convertToDeletedAndEmptyInterlines(pluginScope, dynamicInterlines, status, documentDiff, emptyInterlineHeight, stageButtonsState) + modifiedInterlines(our, their)

    val allGutterWidgets = our.editor.data.gutterWidgets +
                           convertToStageButtonGutterWidgets(dynamicMarkupData.widgets, status, documentDiff, stageButtonsState)

    // Markup is replaced by the dynamic markup, while interlines and gutter widgets extend the
    // editor's own.
    val patched = editor.copy(
      data = editor.data.copy(
        interlines = interlines,
        gutterWidgets = allGutterWidgets,
        markup = dynamicMarkup,
      ),
      gutterExtender = gutterExtender
    )
    return diffEditor(
      sideEditor = our.copy(editor = patched),
      otherSide = their,
      withInterline = true,
    )

  }
}
