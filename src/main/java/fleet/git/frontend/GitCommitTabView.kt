/*
 * Renders the diff view of a Git commit tab, with a file-path plaque for each delta and a patch
 * view for each changed file. Contents missing from `changes.contents` are fetched through
 * `loadDiffPair` in a background effect, and nothing is shown for that file meanwhile. When the
 * left side of a loaded pair has a revision, a blameable editor is fetched or created in the
 * background and kept in a state cell. A separate status bar composable shows optional text.
 * `getOrCreateBlameableEditor` returns any existing blame entity for an editor, and otherwise
 * creates one inside a `change` transaction.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.DeltasView
import fleet.diff.frontend.DeltasViewModel
import fleet.diff.frontend.asDeltasViewsState
import fleet.diff.frontend.patchEntry
import fleet.diff.frontend.path
import fleet.frontend.ui.components.StatusBar
import fleet.git.protocol.Oid
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.state
import noria.ui.core.boundary

@Composable
private fun NoriaContext.pathPlaque(delta: GitDelta, colors: DeltaPlaqueTextColors) {
  boundary {
    delta.path
    Row(verticalAlignment = Alignment.CenterVertically) {
      UiText(
        text = delta.path.toString(),
        color = colors.fileColor,
        maxLines = 1
      )
    }
  }
}

@Composable
fun NoriaContext.gitCommitView(pluginScope: PluginScope, tab: GitRevisionDiffTabEntity, changes: GitRevisionChanges) {
  val deltasModel = DeltasViewModel(changes.changes, asDeltasViewsState(pluginScope, tab))
  boundary {
    val blameableEditorCell = state<GitBlameableEditor?> { null }
    Box {
      DeltasView(
        deltasModel,
        { delta, colors -> pathPlaque(delta, colors) },
        { change ->
          when (val diffPair = changes.contents[change.path]) {
            null -> {
              // contents are not loaded yet, load them in the background
              LaunchedBackgroundEffect {
                loadDiffPair(pluginScope, tab.repository, change)
              }
              // The lambda yields null for a file whose contents are not loaded yet, instead of a
              // patch entry.
              null
            }

            else -> {
              val (left, right, diff) = diffPair
              // Blame is tied to a commit, so a left side with no revision gets no blameable
              // editor.
              if (left.revision != null) {
                LaunchedBackgroundEffect {
                  val blameableEditor = getOrCreateBlameableEditor(tab.repository, left.editor, left.revision)
                  blameableEditorCell.update { blameableEditor }
                }
              }
              patchEntry(pluginScope, left.diffEditor, right.diffEditor, diff)
            }
          }
        }
      )
    }
  }
}


@Composable
fun NoriaContext.gitCommitTabStatusBar(statusBarInfo: String?) {
  StatusBar {
    // With null info the status bar is shown empty.
    statusBarInfo?.let {
      UiText(it, color = theme[ThemeKeys.textSecondary], modifier = Modifier.padding(horizontal = 6.dp))
    }
  }
}

internal suspend fun getOrCreateBlameableEditor(repository: RepositoryEntity, editor: EditorEntity, revision: Oid): GitBlameableEditor? {
  // This first lookup runs outside any transaction, so an existing entity is returned without
  // opening a `change`.
  val blameableEditor = GitBlameableEditor.byEditor(editor)
  if (blameableEditor != null) {
    return blameableEditor
  }
  else {
    // The lookup is repeated inside the transaction, so an entity created after the first check is
    // reused rather than duplicated. If the editor entity no longer exists, the result is null.
    return change {
      GitBlameableEditor.byEditor(editor)
      ?: if (editor.exists()) {
        new(GitBlameableEditor) {
          it[GitBlameableEditor.repositoryAttr] = repository
          it[GitBlameableEditor.editorAttr] = editor
          it[GitBlameableEditor.commitAttr] = revision
        }
      }
      else {
        null
      }
    }
  }
}
