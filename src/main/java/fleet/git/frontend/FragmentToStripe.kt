/*
 * Maps a diff fragment to an editor stripe covering its start line and line count. The colour
 * depends on the fragment type: added and deleted fragments get their own inactive Git colours,
 * and every other type gets the modified colour.
 */
package fleet.git.frontend

import fleet.compose.theme.keys.ThemeKeys
import fleet.diff.common.DiffFragment
import fleet.diff.common.DiffFragmentType
import fleet.frontend.ui.editor.EditorStripeDiff

internal object FragmentToStripe : (DiffFragment) -> EditorStripeDiff.Stripe {
    override fun invoke(fragment: DiffFragment): EditorStripeDiff.Stripe {
        val color = when (fragment.type) {
            DiffFragmentType.ADDED -> ThemeKeys.gitDiffBackgroundAddedInactive
            DiffFragmentType.DELETED -> ThemeKeys.gitDiffBackgroundDeletedInactive
            else -> ThemeKeys.gitDiffBackgroundModifiedInactive
        }
        return EditorStripeDiff.Stripe(
            fragment.startLine,
            fragment.lineCount,
            color
        )
    }
}
