// Stand-in for the host's androidx.compose.ui.platform package: the density composition local.
package androidx.compose.ui.platform

import androidx.compose.ui.unit.Density
import noria.Local
import noria.localOf

/**
 * Defaults to a density of 1. Compose's throws when none is provided.
 */
val LocalDensity: Local<Density> = localOf { Density() }
