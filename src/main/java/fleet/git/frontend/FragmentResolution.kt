/*
 * Holds a fragment index, its replacement text and a resolved fragment number.
 */
package fleet.git.frontend

internal data class FragmentResolution(val fragmentIndex: Long, val replacement: String, val resolvedFragment: Long)
