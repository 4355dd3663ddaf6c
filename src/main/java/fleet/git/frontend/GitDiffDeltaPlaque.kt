/*
 * Draws the plaque for one delta by looking up its file status by path and passing along the
 * current conflict count.
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.path
import fleet.kernel.plugins.PluginScope

import kotlin.jvm.internal.Ref

import noria.NoriaContext

internal class GitDiffDeltaPlaque(
  private val pluginScope: PluginScope,
  private val changesByFileAddress: HashMap<FileAddress, FileStatusEntity>,
  private val conflicts: Ref.IntRef,
) : (NoriaContext, GitDelta, DeltaPlaqueTextColors) -> Unit {
  override fun invoke(context: NoriaContext, delta: GitDelta, colors: DeltaPlaqueTextColors) {
    with(context) {
      // The map lookup gives null when the path has no entry, and conflicts.element is read on
      // each call.
      plaque(pluginScope, delta, changesByFileAddress[delta.path], conflicts.element, colors)
    }
  }
}
