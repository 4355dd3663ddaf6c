package fleet.git.frontend

import androidx.compose.runtime.State

import fleet.frontend.ui.editor.EditorStatusBarData
import fleet.frontend.ui.editor.NavigationBar

import noria.NoriaContext

/**
 * Status bar for the diff view is just a navigation bar, with no extra cells of its own.
 */
internal val GitDiffStatusBarCell: NoriaContext.(State<EditorStatusBarData>) -> Unit = { statusBarDataState ->
  NavigationBar(statusBarDataState) { }
}
