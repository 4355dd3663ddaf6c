package fleet.git.frontend

import androidx.compose.foundation.layout.ColumnScope
import fleet.common.topology.Filesystem
import fleet.frontend.LocalPluginScope
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.WelcomeScreenItem

/**
 * The welcome screen's "Clone from Git" item, registered under the git key in
 * initializeGlobalEntities; its detail column is [CloneFromGitDetailColumn].
 */
class CloneFromGitEmptyStateItem : WelcomeScreenItem {
  override val title: String get() = "Clone from Git"

  override fun ColumnScope.detail(fs: Filesystem, shipHost: ShipHostEntity) {
    // The plugin scope comes from the composition's LocalPluginScope, not from the welcome screen
    // arguments.
    CloneFromGitDetailColumn(null, LocalPluginScope.current, fs, shipHost)
  }

  /** The folder a previous clone went to; it fills the location field of the next one. */
  data class CloneLocation(val path: String)
}
