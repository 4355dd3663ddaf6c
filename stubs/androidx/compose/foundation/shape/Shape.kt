// Stand-in for the host's androidx.compose.foundation.shape package: the rounded rectangle outline.
package androidx.compose.foundation.shape

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

data class RoundedCornerShape(val size: Dp) : Shape
