/*
 * Fills a placeholder with one action button that shows the given text and refers to the Git
 * action by its id.
 */
package fleet.git.frontend

import fleet.frontend.ui.components.actionButton
import fleet.frontend.ui.triggers.GitActionId

import noria.NoriaContext

internal class UninitializedRepositoryPlaceholderContent(
  private val actionId: GitActionId, private val buttonText: String
) : (NoriaContext) -> Unit {
  override fun invoke(scope: NoriaContext) {
    scope.actionButton(actionId.id, buttonText)
  }
}
