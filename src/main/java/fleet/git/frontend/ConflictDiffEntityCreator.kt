/*
 * Builds or refreshes the conflict-diff entity for one merge conflict. It loads the our, base and
 * their blobs through the git binary, then computes a three-way diff and fragment markup metadata
 * before any database change starts. In a single change it either updates the entity already
 * linked to the conflict or creates a new one. Both branches write the same attributes: the base
 * diff also serves as the starting result diff, the resolved set is empty, and four editors are
 * created. The result editor is read-only and starts from the base text.
 */
package fleet.git.frontend

import andel.text.Text

import com.jetbrains.rhizomedb.entity

import fleet.diff.common.buildThreeSideDiff
import fleet.git.common.GitBinary
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import fleet.diff.frontend.createDiffEditorEntity

import kotlinx.collections.immutable.persistentSetOf

internal class ConflictDiffEntityCreator(private val conflict: ConflictEntity,
                             private val pluginScope: PluginScope) : suspend (GitBinary) -> GitConflictDiffEntity {
  override suspend fun invoke(git: GitBinary): GitConflictDiffEntity {
    val repository = conflict.repository

    // The list order is our, base, their, and the destructuring below depends on it. A side for
    // which showBlob returns null becomes empty text, so that side appears as an empty document
    // instead of aborting the load.
    val documents = conflict.sides.let {
      listOf(it.our, it.base, it.their)
    }.map { ref ->
      git.showBlob(repository, ref) ?: Text.fromString("")
    }

    val (ourDocumentText, baseDocumentText, theirDocumentText) = documents

    // The diff and the markup metadata are computed outside the change block, so the change only
    // writes values that are already known.
    val baseDiff = buildThreeSideDiff(ourDocumentText, baseDocumentText, theirDocumentText)

    val markupMeta = makeFragmentsMarkupMeta(baseDiff, ourDocumentText, baseDocumentText, theirDocumentText)

    return change {
      // If an entity already references this conflict, its attributes are overwritten in place.
      // Otherwise the elvis branch creates one. Both paths set resultDiff to baseDiff and seed the
      // result editor with base text, so the result starts out identical to base.
      entity(GitConflictDiffEntity.conflictAttr, conflict)?.apply {
        set(this, GitConflictDiffEntity.baseDiffAttr, baseDiff)
        set(this, GitConflictDiffEntity.resultDiffAttr, baseDiff)
        set(this, GitConflictDiffEntity.fragmentsMetaAttr, markupMeta)
        set(this, GitConflictDiffEntity.resolvedFragmentsAttr, persistentSetOf())
        set(this, GitConflictDiffEntity.leftEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-our",
          conflict.address,
          ourDocumentText,
        ))
        set(this, GitConflictDiffEntity.baseEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-base",
          conflict.address,
          baseDocumentText,
        ))
        set(this, GitConflictDiffEntity.rightEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-their",
          conflict.address,
          theirDocumentText,
        ))
        set(this, GitConflictDiffEntity.resultEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-result",
          conflict.address,
          baseDocumentText,
          readOnly = true
        ))
      } ?: new(GitConflictDiffEntity) {
        set(GitConflictDiffEntity.conflictAttr, conflict)
        set(GitConflictDiffEntity.baseDiffAttr, baseDiff)
        set(GitConflictDiffEntity.resultDiffAttr, baseDiff)
        set(GitConflictDiffEntity.fragmentsMetaAttr, markupMeta)
        set(GitConflictDiffEntity.resolvedFragmentsAttr, persistentSetOf())
        set(GitConflictDiffEntity.leftEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-our",
          conflict.address,
          ourDocumentText,
        ))
        set(GitConflictDiffEntity.baseEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-base",
          conflict.address,
          baseDocumentText,
        ))
        set(GitConflictDiffEntity.rightEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-their",
          conflict.address,
          theirDocumentText,
        ))
        set(GitConflictDiffEntity.resultEditorAttr, createDiffEditorEntity(
          pluginScope,
          conflict,
          "conflict-result",
          conflict.address,
          baseDocumentText,
          readOnly = true
        ))
      }
    }
  }

}
