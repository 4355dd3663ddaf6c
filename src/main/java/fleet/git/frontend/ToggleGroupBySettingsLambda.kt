/*
 * Serves as a change-scope body that flips byDirectory grouping in the settings entity, writing
 * back a copy of its groupBySettings; require fails if the entity is gone.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ToggleGroupBySettingsLambda(
  private val settings: ChangesViewSettingsEntity,
) : Function1<ChangeScope, Unit> {
  override operator fun invoke(changeScope: ChangeScope) {
    require(settings.exists())
    changeScope.set(settings, ChangesViewSettingsEntity.groupBySettingsAttr,
        settings.groupBySettings.copy(!settings.groupBySettings.byDirectory))
  }
}
