package fleet.git.frontend

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.PrimaryButton
import fleet.frontend.ui.triggers.GitActionId
import fleet.git.common.GitCancellationToken
import noria.StateCell
import noria.model.performAction

/**
 * The "Clone" button of [CloneFromGitDetailColumn]: it performs the GitClone action that the row
 * around it offers. It is disabled while a clone runs, while the source or the location is empty
 * and while either field shows a failure.
 */
internal fun RowScope.GitCloneButton(
  sourceState: StateCell<String>,
  locationState: StateCell<String>,
  cancellationTokenState: StateCell<GitCancellationToken?>,
  locationFailureState: StateCell<String?>,
  sourceFailureState: StateCell<Boolean>,
) {
  // A non-null token means a clone is running. isNotBlank also treats text made only of whitespace
  // as empty, so such a source or location keeps the button disabled.
  val enabled = read(cancellationTokenState) == null &&
                read(sourceState).isNotBlank() &&
                read(locationState).isNotBlank() &&
                !read(sourceFailureState) &&
                read(locationFailureState) == null
  PrimaryButton("Clone", enabled = enabled) {
    performAction(actionContext, GitActionId.GitClone.id)
  }
}
