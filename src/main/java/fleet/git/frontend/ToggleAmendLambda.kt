/*
 * Serves as a change-scope body that flips the amend flag of an entity's commit settings and
 * writes a modified copy back.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ToggleAmendLambda(
  private val settings: ChangesViewSettingsEntity,
) : Function1<ChangeScope, Unit> {
  override operator fun invoke(changeScope: ChangeScope) {
    require(settings.exists())
    // Throws if commitSettings is null, just as the require above throws if the entity no longer
    // exists.
    val oldSettings = settings.commitSettings!!
    val newSettings = oldSettings.copy(amend = !oldSettings.amend)
    changeScope.set(settings, ChangesViewSettingsEntity.commitSettingsAttr, newSettings)
  }
}
