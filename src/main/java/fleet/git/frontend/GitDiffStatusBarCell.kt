/*
 * Draws the diff view's status bar through NavigationBar with an empty content block.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import fleet.frontend.ui.editor.EditorStatusBarData
import fleet.frontend.ui.editor.NavigationBar

import noria.NoriaContext

internal val GitDiffStatusBarCell: NoriaContext.(State<EditorStatusBarData>) -> Unit = { statusBarDataState ->
  NavigationBar(statusBarDataState) { }
}

/**
 * Draws the diff view's status bar for [data].
 */
internal fun NoriaContext.statusBarDataContent(data: EditorStatusBarData) {
  // A new mutable state wraps data on every call, rather than one state kept across calls.
  GitDiffStatusBarCell(mutableStateOf(data))
}
