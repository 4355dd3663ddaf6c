/*
 * Contract for rows with a staging checkbox state that can be toggled.
 */
package fleet.git.frontend

import fleet.compose.theme.components.checkbox.CheckboxState

sealed interface StageableItem {

  val busy: Boolean

  val enabled: Boolean

  val staged: CheckboxState

  suspend fun setStaged(staged: Boolean)

}
