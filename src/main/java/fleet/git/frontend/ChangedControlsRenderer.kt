/*
 * Exposes renderChangedControls as a function value whose receiver is a NoriaContext, so callers
 * can pass it along as a control renderer.
 */
package fleet.git.frontend

import fleet.compose.theme.components.ItemCellColors
import fleet.diff.frontend.ChangedItem
import noria.NoriaContext

val changedControlsRenderer: NoriaContext.(ItemCellColors, ChangedItem, Boolean) -> Unit = NoriaContext::renderChangedControls
