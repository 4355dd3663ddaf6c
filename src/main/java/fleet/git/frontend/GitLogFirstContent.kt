/*
 * Content builder that, when called with a NoriaContext, places GitLogColumnContent in a Column.
 * It passes on its plugin scope, commit list, history tab, commits model and focus requester
 * unchanged.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.focus.FocusRequester
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

internal class GitLogFirstContent(
  private val pluginScope: PluginScope,
  private val list: GitCommitListEntity,
  private val tab: GitHistoryTabEntity,
  private val model: CommitsModel,
  private val commitsViewFocusRequester: FocusRequester,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      Column(content = GitLogColumnContent(pluginScope, list, tab, model, commitsViewFocusRequester))
    }
  }
}
