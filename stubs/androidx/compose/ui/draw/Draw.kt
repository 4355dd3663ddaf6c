// Stand-in for the host's androidx.compose.ui.draw package: clipping, a no-op when nothing is drawn.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier

/**
 * Adds nothing, unlike Compose, which clips drawing.
 */
fun Modifier.clipToBounds(): Modifier = this
