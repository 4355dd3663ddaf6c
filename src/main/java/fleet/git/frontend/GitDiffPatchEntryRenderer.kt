/*
 * Turns one delta into a patch entry, or null. It looks up the file status by path and the amend
 * state by the repository's worktree, then hands both to buildGitDiffPatchEntry with the tab and
 * commit settings.
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.diff.frontend.PatchEntry
import fleet.diff.frontend.path
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext

internal class SimpleDeltasRenderer(
  private val pluginScope: PluginScope,
  private val changesByFileAddress: HashMap<FileAddress, FileStatusEntity>,
  private val tab: GitDiffTabEntity,
  private val settings: CommitSettings,
  private val amendStates: Map<FileAddress, GitAmendState>,
) : (NoriaContext, GitDelta) -> PatchEntry? {
  override fun invoke(context: NoriaContext, delta: GitDelta): PatchEntry? = with(context) {
    // Either lookup may miss and pass null.
    buildGitDiffPatchEntry(pluginScope, delta, changesByFileAddress[delta.path], tab, settings, amendStates[delta.repository.getWorktree()])
  }
}
