/*
 * Drives the three-way conflict view for a git file and writes the chosen text into its result
 * document. makeFragmentsMarkupMeta gives each base-diff fragment its colors, the side that
 * changed, and whether it can be merged automatically. makeConflictMarkup uses that metadata to
 * build the markup and apply buttons for the left, result and right editors. resolveFragments and
 * applyFragmentResolutions turn chosen sides into one undoable edit and add base fragment ids to
 * resolvedFragments. Base-diff ids are the unit of resolution, and result-diff ids locate text in
 * the live documents; intersectBaseAndResult links the two.
 */
package fleet.git.frontend

import andel.editor.EditorCommandType
import andel.editor.defaultGroupKey
import andel.text.Text
import andel.text.TextRange
import andel.undo.UndoOperationType
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.getExitCode
import fleet.common.document.DocumentFileEntity
import fleet.common.undo.registerUndoOperation
import fleet.compose.theme.getTheme
import fleet.diff.common.DiffFragment
import fleet.diff.common.ThreeSideDiff
import fleet.diff.common.ThreeSideDiffSide
import fleet.diff.common.buildThreeSideDiff
import fleet.diff.common.ijDiff
import fleet.diff.common.threeSideDiffReader
import fleet.diff.common.tryResolveConflict
import fleet.diff.frontend.ApplyWidget
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.DiffSideEditor
import fleet.diff.frontend.DiffSideEditorMarkup
import fleet.diff.frontend.DiffSideEditorWithReader
import fleet.diff.frontend.MarkupColors
import fleet.diff.frontend.assoc
import fleet.diff.frontend.conflictMarkup
import fleet.diff.frontend.diffEditor
import fleet.diff.frontend.diffFragmentInterline
import fleet.diff.frontend.editorForDiff
import fleet.diff.frontend.loadWorkingCopyEditor
import fleet.diff.frontend.singleFragmentMarkup
import fleet.frontend.editor.DbMutableEditor
import fleet.frontend.editor.EditorMutationCtx
import fleet.frontend.editor.mutateNoCommand
import fleet.frontend.editor.navigate
import fleet.frontend.icons.IconKeys
import fleet.git.common.GitBinary
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.rpc.client.durable
import kotlinx.coroutines.Deferred
import noria.NoriaContext
import noria.model.ThemeKey
import noria.model.components.editor.TextAttributesKey
import noria.model.editorScheme

/**
 * Identifies the undo record type that applyFragmentResolutions writes and that
 * registerUndoResolveOperation binds to a handler and serializer.
 */
internal val UndoResolveOperationId = UndoOperationType(
  qualifiedName = "fleet.git.frontend.UndoResolveOperation",
  version = 1
)

/**
 * The string form of the conflict's sides, written into each resolve undo record as the diff
 * identifier.
 */
internal val GitConflictDiffEntity.id: String
  get() = conflict.sides.toString()

/**
 * Looks up the conflict entity whose address attribute equals this file address; null when the
 * file has no recorded conflict.
 */
@Suppress("TestOnlyProblems")
fun FileAddress.getConflict(): ConflictEntity? = entity(ConflictEntity.addressAttr, this)

/**
 * Compares counts, not ids: for example, a base diff of 4 fragments and 4 entries in
 * resolvedFragments reads as fully resolved.
 */
private val GitConflictDiffEntity.allFragmentsAreResolved: Boolean
  get() = baseDiff.size == resolvedFragments.size

/**
 * Finds the DocumentDiff entities registered for the result editor's document. None yields null,
 * and more than one fails the require, whose message lists the first two.
 */
internal val GitConflictDiffEntity.baseResultDiff: DocumentDiff?
  get() = entities(DocumentDiff.documentAttr, resultEditor.editor.document)
    .filterIsInstance<DocumentDiff>()
    .also { diffs ->
      require(diffs.size <= 1) { "Collection contains more than one matching element: ${diffs[0]}, ${diffs[1]}" }
    }
    .singleOrNull()

/**
 * For each file in Conflict status, decides whether the result editor's text should be written to
 * the working copy first. A file is skipped when its document is open but shows no conflict
 * markup. Otherwise it is written when all base fragments are resolved or the result differs from
 * base. The writes run in their own change transactions before toggleStatus, which runs for every
 * file passed in, skipped ones included.
 */
suspend fun markFilesResolved(files: List<FileStatusEntity>) {
  withEntities(*files.toTypedArray()) {
    files
      .filter { it.toSimpleStatus() == GitFileStatus.Conflict }
      .mapNotNull { file ->
        val document = entity(DocumentFileEntity.fileAddressAttr, file.address)?.document
        // Null here means the open document carries no conflict markup.
        val documentConflictMarkup = document?.let { conflictMarkup(it) }
        val conflict = file.address.getConflict()
        val conflictDiff = conflict?.let { c -> entity(GitConflictDiffEntity.conflictAttr, c) }

        when {
          document != null && documentConflictMarkup == null ->
            // document is open in editor and markup is not found. Nothing to mark resolved.
            null
          conflictDiff != null && conflictDiff.allFragmentsAreResolved ->
            // there is conflict diff and all fragments were resolved. git file can be marked resolved
            conflictDiff to file.address
          // Holds only when a base/result diff exists and has at least one entry; a missing diff
          // falls through to null, the same as an empty one.
          conflictDiff != null && conflictDiff.baseResultDiff?.diff?.isEmpty() == false ->
            // result editor differs from base
            conflictDiff to file.address
          else ->
            null
        }
      }
      .forEach { (conflictDiff, fileAddress) ->
        loadWorkingCopyEditor(fileAddress)?.let { editor ->
          change { markResolvedEditor(editor, conflictDiff) }
        }
      }

    // Toggles both working tree and index for the whole input list, after all result texts have
    // been written.
    toggleStatus(files, workDir = true, index = true)
  }
}

/**
 * requireNotNull throws IllegalArgumentException when no file status entity exists for the
 * conflict's address.
 */
suspend fun GitConflictDiffEntity.markAsResolved() {
  val status = requireNotNull(FileStatusEntity.of(conflict.address))
  markFilesResolved(listOf(status))
}

/**
 * Loads the conflict's blobs through a git session on its repository, run inside durable.
 */
suspend fun createConflictDiffEntity(pluginScope: PluginScope, conflict: ConflictEntity) {
  durable {
    withGit(conflict.repository, "load conflict blobs") {
      conflictBlobs(conflict, pluginScope)
    }
  }
}

/**
 * Builds the three linked editors of the conflict view. Each side reads resultDiff against its own
 * document text, so one result-diff fragment id indexes the matching span in all three texts. The
 * result editor also gets a gutter extender built from baseResultDiff. Each editor is then linked
 * to the other two with assoc.
 */
@Composable
fun NoriaContext.makeConflictPatchEntry(pluginScope: PluginScope, conflictDiff: GitConflictDiffEntity): Triple<DiffSideEditor, DiffSideEditor, DiffSideEditor> {
  val leftEwr = DiffSideEditorWithReader(
    editorForDiff(pluginScope, conflictDiff.leftEditor, getTheme(this)),
    threeSideDiffReader(conflictDiff.resultDiff, conflictDiff.leftEditor.document.text, ThreeSideDiffSide.LEFT)
  )
  // The result document is read as the BASE side of resultDiff.
  val resultEwr = DiffSideEditorWithReader(
    editorForDiff(pluginScope, conflictDiff.resultEditor, getTheme(this)).let { editor ->
      editor.copy(gutterExtenderProvider = makeGutterExtenderProviderForDiff(conflictDiff.baseResultDiff))
    },
    threeSideDiffReader(conflictDiff.resultDiff, conflictDiff.resultEditor.document.text, ThreeSideDiffSide.BASE)
  )
  val rightEwr = DiffSideEditorWithReader(
    editorForDiff(pluginScope, conflictDiff.rightEditor, getTheme(this)),
    threeSideDiffReader(conflictDiff.resultDiff, conflictDiff.rightEditor.document.text, ThreeSideDiffSide.RIGHT)
  )

  // Markup is computed from the editors' line layouts before applyMarkup attaches it to each side.
  val (leftMarkup, baseMarkup, rightMarkup) = makeConflictMarkup(conflictDiff, leftEwr, resultEwr, rightEwr)

  val leftEditor = diffEditor(
    editorWithReader = leftEwr.applyMarkup(leftMarkup),
    relatedEditors = listOf(resultEwr, rightEwr),
    isOpposite = false,
    isResult = false
  )

  val rightEditor = diffEditor(
    editorWithReader = rightEwr.applyMarkup(rightMarkup),
    relatedEditors = listOf(leftEwr, resultEwr),
    isOpposite = false,
    isResult = false
  )

  val resultEditor = diffEditor(
    editorWithReader = resultEwr.applyMarkup(baseMarkup),
    relatedEditors = listOf(leftEwr, rightEwr),
    isOpposite = false,
    isResult = true
  )
  return Triple(
    leftEditor.assoc(listOf(resultEditor, rightEditor)),
    resultEditor.assoc(listOf(leftEditor, rightEditor)),
    rightEditor.assoc(listOf(leftEditor, resultEditor))
  )
}

/**
 * Reacts to every GitConflictDiffEntity through conflictTexts. On each update it diffs base
 * against result with ijDiff and rebuilds the three-side result diff. Both are stored in one
 * change transaction through baseResultUpdate.
 */
suspend fun updateConflictBaseResultDiff() {
  launchOnEach(each(GitConflictDiffEntity).map(conflictTexts)) { (conflictDiff, baseText, resultText) ->
    val baseResultDiff = ijDiff(baseText, resultText)
    // The left document text fills the base slot and the right document text the changes slot,
    // with the current result text between them.
    val resultConflictDiff = buildThreeSideDiff(
      base = conflictDiff.leftEditor.document.text,
      result = resultText,
      changes = conflictDiff.rightEditor.document.text
    )
    val resultDocument = conflictDiff.resultEditor.document
    change {
      baseResultUpdate(conflictDiff, resultConflictDiff, resultDocument, baseResultDiff)
    }
  }
}

/**
 * Applies the given side to every base fragment without opening the popup. await lets the edit
 * transaction finish before markAsResolved reads resolvedFragments through markFilesResolved.
 */
suspend fun applySideAndMarkResolved(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  side: ThreeSideDiffSide
) {
  resolveFragments(pluginScope, conflictDiff, fragmentSides = conflictDiff.baseDiff.fragmentIds().associateWith { side }, false).await()
  conflictDiff.markAsResolved()
}

/**
 * Resolves only fragments that are still unresolved and eligible for the requested side. With BASE
 * every unresolved fragment is eligible; with LEFT or RIGHT, only fragments whose metadata side
 * equals it. The returned Deferred is not awaited.
 */
fun mergeSimpleChanges(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  side: ThreeSideDiffSide
) {
  // A BASE fragment whose left and right texts are equal is taken from LEFT, since both give the
  // same text. Other fragments keep their side, so the remaining BASE ones go through
  // tryResolveConflict.
  fun GitConflictFragmentMeta.toMergeSide(): ThreeSideDiffSide = when {
    diffSide == ThreeSideDiffSide.BASE && leftEqRight -> ThreeSideDiffSide.LEFT
    else -> diffSide
  }

  fun GitConflictFragmentMeta.resolvableByMergeSimpleChanges(side: ThreeSideDiffSide) =
    side == ThreeSideDiffSide.BASE || diffSide == side

  resolveFragments(
    pluginScope,
    conflictDiff,
    fragmentSides = conflictDiff.baseDiff.fragmentIds()
      .filter { fragmentId ->
        val meta = conflictDiff.fragmentsMeta[fragmentId]!!
        fragmentId !in conflictDiff.resolvedFragments && meta.resolvableByMergeSimpleChanges(side)
      }
      .associateWith { fragmentId -> conflictDiff.fragmentsMeta[fragmentId]!!.toMergeSide() }
  )
}

/**
 * Turns a map from base fragment id to chosen side into text replacements. Fragment text is read
 * from resultDiff fragments paired with those base ids. A fragment whose text cannot be produced
 * is left out, so it stays unresolved.
 */
private fun resolveFragments(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  fragmentSides: Map<Long, ThreeSideDiffSide>,
  createPopupIfAllResolved: Boolean = true,
  navigateToFirstUnresolved: Boolean = true
): Deferred<Change> {
  val leftReader = threeSideDiffReader(
    conflictDiff.resultDiff,
    conflictDiff.leftEditor.document.text,
    ThreeSideDiffSide.LEFT
  )
  val resultReader = threeSideDiffReader(
    conflictDiff.resultDiff,
    conflictDiff.resultEditor.document.text,
    ThreeSideDiffSide.BASE
  )
  val rightReader = threeSideDiffReader(
    conflictDiff.resultDiff,
    conflictDiff.rightEditor.document.text,
    ThreeSideDiffSide.RIGHT
  )

  // LEFT or RIGHT copies that side's fragment text. BASE asks tryResolveConflict for a three-way
  // merge of the left, result and right texts, which can return null.
  fun tryResolve(fromSide: ThreeSideDiffSide, resultFragmentId: Long): CharSequence? {
    return when (fromSide) {
      ThreeSideDiffSide.BASE -> {
        val leftFragment = leftReader.fragment(resultFragmentId)
        val resultFragment = resultReader.fragment(resultFragmentId)
        val rightFragment = rightReader.fragment(resultFragmentId)
        tryResolveConflict(leftFragment.fragmentText, resultFragment.fragmentText, rightFragment.fragmentText)
      }
      ThreeSideDiffSide.LEFT -> leftReader.fragment(resultFragmentId).fragmentText
      ThreeSideDiffSide.RIGHT -> rightReader.fragment(resultFragmentId).fragmentText
    }
  }

  // Pairs are (base id, result id); filtering on the base id keeps only the requested fragments.
  val edits = intersectBaseAndResult(conflictDiff).filter { fragmentSides.containsKey(it.first) }.mapNotNull { (bfi, rfi) ->
    val side = fragmentSides[bfi]!!
    val content = tryResolve(side, rfi)
    content?.let {
      FragmentResolution(
        fragmentIndex = rfi,
        replacement = it.toString(),
        resolvedFragment = bfi,
      )
    }
  }
  return applyFragmentResolutions(pluginScope, conflictDiff, edits, createPopupIfAllResolved, navigateToFirstUnresolved)
}

/**
 * Runs asynchronously in a change transaction and does nothing if the conflict diff no longer
 * exists. It edits the result document inside one editor command that records undo data. It then
 * adds the batch's base ids to resolvedFragments, may open the mark-resolved popup, and may move
 * the caret.
 */
private fun applyFragmentResolutions(
  pluginScope: PluginScope,
  conflictDiff: GitConflictDiffEntity,
  resolutions: List<FragmentResolution>,
  createPopupIfAllResolved: Boolean = true,
  navigateToFirstUnresolved: Boolean = true
): Deferred<Change> {
  return pluginScope.changeAsync {
    if (exists(conflictDiff)) {
      val resultDiff = conflictDiff.resultDiff
      val resultDocument = conflictDiff.resultEditor.document
      // Offsets come from the text before the edits, so each fragment is shifted by the net length
      // change of those applied earlier. This assumes ascending offset order. Example: replacing
      // 10 chars with 14 makes delta 4, so a later fragment at offset 50 is edited at 54.
      var delta = 0L
      // Kept to locate the next unresolved fragment after the edits have moved the text.
      val textBefore = resultDocument.text
      val edited = mergeNewTextIntoBaseDiffFragments(resolutions, resultDocument, resultDiff)

      val mutation: EditorMutationCtx.() -> Unit = {
        for (fragment in edited) {
          val colors = makeMarkupColor(fragment, conflictDiff.resultEditor.document.editorScheme)
          // A zero-line base fragment is an insertion with interline markup. An empty range that
          // still spans lines is an insertion with line markup. Anything else replaces the shifted
          // range and gets full diff markup.
          when {
            fragment.baseFragment.lineCount == 0 -> {
              insertAtOffset(fragment.newText, fragment.baseFragment.startOffset + delta)
              addRangeMarkup(restoredInterlineDiffMarkup(resultDiff, fragment, fragment.baseFragment.startOffset + delta, syntax = null, colors))
            }
            fragment.baseFragment.startOffset == fragment.baseFragment.endOffset -> {
              insertAtOffset(fragment.newText, fragment.baseFragment.startOffset + delta)
              addRangeMarkup(restoredLineDiffMarkup(resultDiff, fragment, fragment.baseFragment.startOffset + delta, syntax = null, colors))
            }
            else -> {
              replaceAtRange(fragment.newText, TextRange(fragment.baseFragment.startOffset + delta, fragment.baseFragment.endOffset + delta))
              addRangeMarkup(restoredDiffMarkup(resultDiff, fragment, fragment.baseFragment.startOffset + delta, syntax = null, colors))
            }
          }
          // The old length is the base fragment text, the same span the replace branch removes, so
          // delta tracks the document's true shift.
          delta += (fragment.newText.length - fragment.baseFragment.fragmentText.length)
        }
      }


      // One undoable command: undoing it restores the text and makes its fragments unresolved again.
      DbMutableEditor(conflictDiff.resultEditor.editor, this).command(EditorCommandType.EDIT, defaultGroupKey(EditorCommandType.EDIT)) {
        mutateNoCommand(conflictDiff.resultEditor.editor,
                        mutation = mutation)
        recordUndoData(UndoResolveOperationId, ResolveOperationData(conflictDiff.id, conflictDiff.conflict.address, resolutions.map { it.resolvedFragment }))
      }
      set(conflictDiff, GitConflictDiffEntity.resolvedFragmentsAttr, conflictDiff.resolvedFragments.addAll(resolutions.map { it.resolvedFragment }))
      // allFragmentsAreResolved is read after the mutation and the line above, so it reflects
      // fragments marked resolved by this batch.
      if (conflictDiff.allFragmentsAreResolved && createPopupIfAllResolved && entity(GitConflictMarkResolvedPopup.conflictAttr, conflictDiff) == null) {
        // The popup lookup above keeps a conflict diff to one popup; applySideAndMarkResolved
        // passes false and never opens it.
        createMarkResolvedPopup(conflictDiff)
      }
      if (navigateToFirstUnresolved && !conflictDiff.allFragmentsAreResolved) {
        // navigate to first unresolved
        conflictDiff.baseDiff.fragmentIds()
          .firstOrNull { it !in conflictDiff.resolvedFragments }
          ?.let { notResolved ->
            // its result fragment in the text before the edits, moved by the edits before it
            val resultFragment = intersectBaseAndResult(conflictDiff).firstOrNull { it.first == notResolved }?.second ?: return@let
            val start = resultDiff.fragment(resultFragment, ThreeSideDiffSide.BASE, textBefore).startOffset
            // Example: unresolved fragment at 100 in the old text, one earlier edit replacing 5
            // chars with 12, so the caret goes to 107.
            val offset = start + edited.filter { it.baseFragment.startOffset < start }.sumOf { it.newText.length - it.baseFragment.fragmentText.length }
            navigate(conflictDiff.resultEditor.editor, offset)
          }
      }
    }
  }
}

/**
 * Binds the undo type to an UndoResolveOperation for this plugin scope and to the
 * ResolveOperationData serializer, so recorded resolve commands can be read back.
 */
fun ContributionScope.registerUndoResolveOperation(pluginScope: PluginScope) {
  registerUndoOperation(
    UndoResolveOperationId,
    UndoResolveOperation(pluginScope),
    ResolveOperationData.serializer()
  )
}

/**
 * Runs git show for the blob in the repository worktree. A nonzero exit code yields null;
 * otherwise stdout becomes the Text.
 */
internal suspend fun GitBinary.showBlob(repo: RepositoryEntity, blob: String): Text? {
  val output = exec("show", listOf(blob), repo.getWorktree())
  return if (getExitCode(output.exitStatus) != 0) null else Text.fromString(output.stdout)
}

/**
 * Computes metadata keyed by base fragment id: normal and resolved colors, the side holding the
 * change, whether left equals right, and whether the fragment can be merged automatically.
 */
internal fun makeFragmentsMarkupMeta(diff: ThreeSideDiff, leftText: Text, baseText: Text, rightText: Text): Map<Long, GitConflictFragmentMeta> {
  val leftReader = threeSideDiffReader(diff, leftText, ThreeSideDiffSide.LEFT)
  val baseReader = threeSideDiffReader(diff, baseText, ThreeSideDiffSide.BASE)
  val rightReader = threeSideDiffReader(diff, rightText, ThreeSideDiffSide.RIGHT)

  // zip3 pairs fragments by position and stops at the shortest list.
  return zip3(leftReader.fragments(), baseReader.fragments(), rightReader.fragments()).associate { (leftFragment, baseFragment, rightFragment) ->
    val leftFragmentText = leftFragment.fragmentText
    val baseFragmentText = baseFragment.fragmentText
    val rightFragmentText = rightFragment.fragmentText
    val hasDiffWithLeft = !baseFragmentText.contentEquals(leftFragmentText)
    val hasDiffWithRight = !baseFragmentText.contentEquals(rightFragmentText)
    val hasDiffLeftWithRight = !leftFragmentText.contentEquals(rightFragmentText)
    val notOnlyOurColor: TextAttributesKey
    val notOnlyOurColorResolved: TextAttributesKey
    // All three texts different is a conflict. Otherwise, an empty base is an addition, both sides
    // having lines is a modification, and anything else is a deletion. Example: base "a", left
    // "b", right "a" takes the modified colors.
    when {
      hasDiffWithLeft && hasDiffWithRight && hasDiffLeftWithRight -> {
        notOnlyOurColor = editorScheme.diffConflict
        notOnlyOurColorResolved = editorScheme.diffConflictResolved
      }
      baseFragment.lineCount == 0 -> {
        notOnlyOurColor = editorScheme.diffAddedWithBorder
        notOnlyOurColorResolved = editorScheme.diffAddedResolved
      }
      rightFragment.lineCount != 0 && leftFragment.lineCount != 0 -> {
        notOnlyOurColor = editorScheme.diffModified
        notOnlyOurColorResolved = editorScheme.diffModifiedResolved
      }
      else -> {
        notOnlyOurColor = editorScheme.diffDeletedWithBorder
        notOnlyOurColorResolved = editorScheme.diffDeletedResolved
      }
    }
    val onlyOurColor: TextAttributesKey
    val onlyOurColorResolved: TextAttributesKey
    // The onlyOurs colors depend only on whether the base fragment is empty.
    when {
      baseFragment.lineCount == 0 -> {
        onlyOurColor = editorScheme.diffAddedWithBorder
        onlyOurColorResolved = editorScheme.diffAddedResolved
      }
      else -> {
        onlyOurColor = editorScheme.diffDeletedWithBorder
        onlyOurColorResolved = editorScheme.diffDeletedResolved
      }
    }
    // beforeSync and afterSync share one key. The resolved copy swaps only the three border keys;
    // the word, empty and changed keys stay.
    val colors = MarkupColors(
      onlyOurs = onlyOurColor,
      beforeSync = notOnlyOurColor,
      afterSync = notOnlyOurColor,
      word = editorScheme.diffAddedWord,
      empty = editorScheme.diffDeletedEmpty,
      changed = editorScheme.diffModifiedWord
    )
    val colorsResolved = colors.copy(
      onlyOurs = onlyOurColorResolved,
      beforeSync = notOnlyOurColorResolved,
      afterSync = notOnlyOurColorResolved
    )

    // LEFT when only left differs from base, RIGHT when only right does, and BASE when both or
    // neither differ. Example: base "a", left "b", right "c" gives BASE.
    val side = when {
      hasDiffWithLeft && !hasDiffWithRight -> ThreeSideDiffSide.LEFT
      hasDiffWithRight && !hasDiffWithLeft -> ThreeSideDiffSide.RIGHT
      else -> ThreeSideDiffSide.BASE
    }

    // Mergeable when one side changed alone, when left equals right, or when tryResolveConflict
    // can combine the three texts.
    val autoResolve = side != ThreeSideDiffSide.BASE ||
                      hasDiffLeftWithRight.not() ||
                      tryResolveConflict(leftFragmentText, baseFragmentText, rightFragmentText) != null

    baseFragment.id to GitConflictFragmentMeta(
      colors = colors,
      resolvedColors = colorsResolved,
      diffSide = side,
      leftEqRight = hasDiffLeftWithRight.not(),
      resolvableByMergeSimpleChanges = autoResolve
    )
  }
}

/**
 * Returns an apply button only while the base fragment is unresolved. Clicking it resolves that
 * single fragment from the given side, may open the popup, and does not move the caret.
 */
private fun makeResolveChunkWidget(conflictDiff: GitConflictDiffEntity, baseFragmentId: Long, diffSide: ThreeSideDiffSide, icon: ThemeKey<String>): ApplyWidget? {
  val fragmentResolved = baseFragmentId in conflictDiff.resolvedFragments
  if (fragmentResolved.not()) {
    return ApplyWidget(
      buttonIconKey = icon,
      widgetBuilder = { pluginScope ->
        resolveFragments(
          pluginScope,
          conflictDiff,
          fragmentSides = mapOf(baseFragmentId to diffSide),
          createPopupIfAllResolved = true,
          navigateToFirstUnresolved = false
        )
      }
    )
  }
  return null
}

/**
 * The result editor gets fragment markup for every base/result pair. Left gets markup with an
 * apply-left button when the fragment's side is LEFT or BASE, and right likewise for RIGHT or
 * BASE. On a side that gets no markup, a transparent interline is added only when its fragment has
 * zero lines, keeping the panes aligned. Resolved fragments switch to the resolved colors.
 */
private fun makeConflictMarkup(conflictDiff: GitConflictDiffEntity, leftEwr: DiffSideEditorWithReader, resultEwr: DiffSideEditorWithReader, rightEwr: DiffSideEditorWithReader): Triple<DiffSideEditorMarkup, DiffSideEditorMarkup, DiffSideEditorMarkup> {
  var leftMarkup = DiffSideEditorMarkup()
  var resultMarkup = DiffSideEditorMarkup()
  var rightMarkup = DiffSideEditorMarkup()

  // Line layouts of the three editors, passed as otherLayouts so each fragment's markup is placed
  // against the other panes.
  val left = leftEwr.editor.data.linesLayout
  val base = resultEwr.editor.data.linesLayout
  val right = rightEwr.editor.data.linesLayout

  intersectBaseAndResult(conflictDiff).forEach { (bfi, rfi) ->
    val meta = conflictDiff.fragmentsMeta[bfi]!!
    val resolved = conflictDiff.resolvedFragments.contains(bfi)
    val colors = if (resolved) meta.resolvedColors else meta.colors

    val leftFragment = leftEwr.reader.fragment(rfi)
    val baseFragment = resultEwr.reader.fragment(rfi)
    val rightFragment = rightEwr.reader.fragment(rfi)


    resultMarkup = resultMarkup.append(
      singleFragmentMarkup(
        baseFragment,
        otherFragments = listOf(leftFragment, rightFragment),
        otherLayouts = listOf(left, right),
        colors = colors
      ))

    when (meta.diffSide) {
      ThreeSideDiffSide.LEFT, ThreeSideDiffSide.BASE -> {
        leftMarkup = leftMarkup.append(
          singleFragmentMarkup(
            leftFragment,
            otherFragments = listOf(baseFragment, rightFragment),
            otherLayouts = listOf(base, right),
            colors = colors,
            widget = makeResolveChunkWidget(conflictDiff, bfi, ThreeSideDiffSide.LEFT, icon = IconKeys.Vcs.applyLeft)
          ))
      }
      else -> {
        // append interline markup with dummy diff to align left with right
        if (leftFragment.lineCount == 0) {
          leftMarkup = leftMarkup.addInterline(
            diffFragmentInterline(
              leftFragment,
              otherFragments = listOf(baseFragment, rightFragment),
              otherLayouts = listOf(base, right),
              color = editorScheme.transparent,
              widget = null,
            )
          )
        }
      }
    }

    when (meta.diffSide) {
      ThreeSideDiffSide.RIGHT, ThreeSideDiffSide.BASE -> {
        rightMarkup = rightMarkup.append(
          singleFragmentMarkup(
            rightFragment,
            otherFragments = listOf(leftFragment, baseFragment),
            otherLayouts = listOf(left, base),
            colors = colors,
            widget = makeResolveChunkWidget(conflictDiff, bfi, ThreeSideDiffSide.RIGHT, icon = IconKeys.Vcs.applyRight)
          ))
      }
      else -> {
        // append interline markup with dummy diff to align right with left
        if (rightFragment.lineCount == 0) {
          rightMarkup = rightMarkup.addInterline(
            diffFragmentInterline(
              rightFragment,
              otherFragments = listOf(leftFragment, baseFragment),
              otherLayouts = listOf(left, base),
              color = editorScheme.transparent,
              widget = null,
            )
          )
        }
      }
    }
  }

  return Triple(leftMarkup, resultMarkup, rightMarkup)
}

/**
 * Pairs base-diff fragments with result-diff fragments whose line ranges overlap or touch, both
 * measured on the left document. It walks two lists in ascending line order with one index each:
 * it skips a base fragment that ends before the result starts, skips a result fragment that ends
 * before the base starts, and otherwise records the pair and advances both. Each fragment joins at
 * most one pair.
 */
private fun intersectBaseAndResult(conflictDiff: GitConflictDiffEntity): List<Pair<Long, Long>> {
  val baseReader = threeSideDiffReader(conflictDiff.baseDiff, conflictDiff.leftEditor.document.text, ThreeSideDiffSide.LEFT)
  val resultReader = threeSideDiffReader(conflictDiff.resultDiff, conflictDiff.leftEditor.document.text, ThreeSideDiffSide.LEFT)

  var ri = 0
  var bi = 0
  val baseFragments = baseReader.fragments()
  val resultFragments = resultReader.fragments()
  // matching ranges of base and result
  val matchedPairs = mutableListOf<Pair<Long, Long>>()
  while (ri < resultFragments.size && bi < baseFragments.size) {
    val resultFragment = resultFragments[ri]
    val baseFragment = baseFragments[bi]

    val re = resultFragment.startLine + resultFragment.lineCount
    val be = baseFragment.startLine + baseFragment.lineCount

    when {
      // The comparisons are strict, so touching ranges match. Example: base start 3 with 2 lines
      // ends at 5, and a result starting at 5 pairs with it.
      resultFragment.startLine > be -> {
        bi++
      }
      baseFragment.startLine > re -> {
        ri++
      }
      else -> {
        matchedPairs.add(baseFragment.id to resultFragment.id)
        ri++
        bi++
      }
    }
  }

  return matchedPairs
}

/**
 * Builds position-wise triples and stops at the shortest list, dropping any extra fragments.
 */
fun zip3(
  left: List<DiffFragment>, base: List<DiffFragment>, right: List<DiffFragment>): List<Triple<DiffFragment, DiffFragment, DiffFragment>> {

  return buildList {
    val lit = left.iterator()
    val bit = base.iterator()
    val rit = right.iterator()
    while (lit.hasNext() && bit.hasNext() && rit.hasNext())
      add(Triple(lit.next(), bit.next(), rit.next()))

  }
}
