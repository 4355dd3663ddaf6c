/*
 * A database change that flips the byDirectory flag in the settings entity. It writes a copy of
 * the group-by settings with only that flag changed.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ToggleGroupByDirectoryLambda(
    private val settings: GitCommitListSettingsEntity
) : Function1<ChangeScope, Unit> {
    override fun invoke(changeScope: ChangeScope) {
        // A removed settings entity throws IllegalArgumentException here, unlike the silent
        // existence check in BranchFilterPopupLambda.
        require(settings.exists())
        changeScope.set(settings, GitCommitListSettingsEntity.groupBySettingsAttr,
            settings.groupBySettings.copy(byDirectory = !settings.groupBySettings.byDirectory))
    }
}
