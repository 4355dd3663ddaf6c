/*
 * Renders one commit list row by handing the stored plugin scope, commit, presentation, list item
 * options and view options to commit(...).
 */
package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import kotlin.Unit
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal class CommitItemVisibleContent(
  private val pluginScope: PluginScope,
  private val commit: GitCommitEntity,
  private val presentation: CommitNodePresentation,
  private val opts: ListItemOpts,
  private val commitViewOptions: CommitViewOptions,
) : NoriaFunction1<NoriaContext, Unit> {

  override fun NoriaContext.invoke(context: NoriaContext) {
    commit(
      pluginScope, commit, presentation, opts, commitViewOptions
    )
  }
}
