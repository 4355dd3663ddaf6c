// Stand-in for the host's fleet.compose.theme.layout package: the modifier that styles a dialog's root.
package fleet.compose.theme.layout

import androidx.compose.ui.Modifier

/** Marks the root of a dialog placed at the top of the window; headless, only recorded in the chain. */
fun Modifier.topDialog(): Modifier = this then TopDialogModifier

object TopDialogModifier : Modifier.Element
