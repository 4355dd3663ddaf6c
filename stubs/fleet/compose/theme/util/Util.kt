// Stand-in for the host's fleet.compose.theme.util package: small numeric helpers of the theme code.
package fleet.compose.theme.util

fun ceil(x: Float): Float = kotlin.math.ceil(x)
