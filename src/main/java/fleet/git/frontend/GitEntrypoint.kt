/*
 * Registers Git contributions in a ContributionScope: each new(...) block creates an entity and
 * sets its attributes, supplying a blame gutter provider, a per-file VCS status lookup, a clone
 * item on the welcome screen and a terminal preprocessor, followed by two further registration
 * calls.
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.frontend.VcsStatusProvider
import fleet.frontend.VcsStatusProviderEntity
import fleet.frontend.run.api.terminal.RunTerminalPreprocessorEntity
import fleet.frontend.ui.editor.GitGutterProviderEntity
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity

fun ContributionScope.initializeGlobalEntities() {
  new(GitGutterProviderEntity) {
    it[GitGutterProviderEntity.gitGutterProviderAttr] = GitBlameGutterExtenderProviderImpl()
  }

  new(VcsStatusProviderEntity) {
    // Yields null when no FileStatusEntity exists for the address or when either conversion
    // returns null, since every step is chained with a safe call.
    it[VcsStatusProviderEntity.providerAttr] = VcsStatusProvider { fileAddress: FileAddress ->
      FileStatusEntity.of(fileAddress)?.toSimpleStatus()?.toVcsStatus()
    }
  }

  new(WelcomeScreenItemExtensionEntity) {
    it[WelcomeScreenItemExtensionEntity.keyAttr] = CommonWelcomeScreenItemKeys.git
    it[WelcomeScreenItemExtensionEntity.itemAttr] = CloneFromGitEmptyStateItem()
  }

  new(RunTerminalPreprocessorEntity) {
    it[RunTerminalPreprocessorEntity.preprocessorAttr] = GitTerminalPreprocessor()
  }

  registerDiffIgnoredTrimProvider()

  registerEditorStripeDiff()
}
