/*
 * Builds the clone-from-Git form: a source URL field, a target location field, a clone button and,
 * while a clone runs, a progress block. Errors live in two state cells, a source flag and a
 * location message; edits to either field clear them, and a location submit or a clone completion
 * sets them. The Clone action makes a cancellation token, starts the backend clone and streams
 * progress text into a state cell that drives the progress block. On success it resets the source,
 * adds the cloned folder as a project and closes the window.
 */
package fleet.git.frontend

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.topology.Filesystem
import fleet.compose.foundation.overrideContextActions
import fleet.compose.theme.markTestSubtree
import fleet.compose.theme.theme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.ui.layout.window.close
import fleet.frontend.ui.layout.window.resolveAndAddNewProject
import fleet.frontend.ui.triggers.GitActionId
import fleet.frontend.util.ValidationError
import fleet.git.common.GitCancellationToken
import fleet.kernel.plugins.PluginScope
import fleet.supervisor.api.ShipHostEntity
import kotlinx.coroutines.launch
import noria.model.buildAction
import noria.state
import noria.ui.components.PopupConstraints
import noria.ui.components.TextInput
import noria.ui.components.largeErrorTextInputStyle
import noria.ui.components.largeTextInputStyle
import noria.ui.components.textInputModel
import noria.ui.withModifier

internal fun ColumnScope.CloneFromGitDetailColumn(
  lastLocation: CloneFromGitEmptyStateItem.CloneLocation?,
  pluginScope: PluginScope,
  fs: Filesystem,
  shipHost: ShipHostEntity,
) {
  val window = LocalWindowEntity.current
  // Source URL text keyed to this window, starting empty.
  val sourceState = durableState(window, "git clone source state") { "" }
  val sourceFailureState = state { false }
  val locationFailureState = state<String?> { null }

  UiText("Source URL")
  Spacer(Modifier.height(8.dp))

  // Any edit clears the source flag, but only a non-empty edit clears the location message, so
  // erasing the URL leaves a location error showing.
  val sourceUrlModel = textInputModel(sourceState, onChange = { text ->
    sourceFailureState.v = false
    if (text.isNotEmpty()) {
      locationFailureState.v = null
    }
  })

  TextInput(
    sourceUrlModel,
    modifier = Modifier.focusGroup().width(540.dp).markTestSubtree("Git Clone Source URL"),
    style = if (read(sourceFailureState)) largeErrorTextInputStyle() else largeTextInputStyle(),
  )

  // Starts at the last used location's path, or the filesystem home directory when lastLocation is
  // null.
  val locationState = state(window, lastLocation) { lastLocation?.path ?: fs.homeDirectory }
  Spacer(Modifier.height(16.dp))
  UiText("Location")
  Spacer(Modifier.height(8.dp))

  val locationModel = textInputModel(locationState, onChange = { _ ->
    locationFailureState.v = null
  })

  val selectedLocationError = read(locationFailureState)

  TextInput(
    locationModel,
    modifier = Modifier
      .width(540.dp)
      .focusGroup()
      .markTestSubtree("Git Clone Location")
      .validationErrorPopup(
        selectedLocationError?.let { message -> ValidationError(message) },
        Modifier.padding(top = 2.dp),
        PopupConstraints.ParentWidth
      ),
    style = if (selectedLocationError != null) largeErrorTextInputStyle() else largeTextInputStyle(),
    onSubmit = { currentLocation ->
      pluginScope.launch {
        // A non-null result is a failure message, which the popup below the location field then
        // shows.
        resolveAndAddNewProject(fs, currentLocation, locationState, window)?.let { failureMessage ->
          locationFailureState.v = failureMessage
        }
      }
    },
  )

  Spacer(Modifier.height(24.dp))

  val progress = state { "" }
  val cancellationTokenState = state<GitCancellationToken?> { null }

  // The Clone action is attached to the row that holds the button, as an override of its context
  // action.
  Row(Modifier.overrideContextActions(buildAction(GitActionId.GitClone.id, "Clone") { callback {
    val cloneSourceUrl = sourceState.v ?: error("Source URL not present")
    // The target may come back null; the completion callback below then flags the source field
    // instead of the location.
    val cloneTargetLocation = getIfValid(locationState, OneOf(sourceFailureState, locationFailureState))

    // Clears the source and both errors but keeps the location, so the next clone starts from the
    // same folder.
    val returnToDefaultState = {
      sourceState.v = ""
      sourceFailureState.update { false }
      locationFailureState.update { null }
    }

    // Each clone gets a fresh token; storing it lets CloneProgressRow cancel it and clear the
    // cell.
    val cancellationToken = GitCancellationToken()
    val operationScope = pluginScope + cancellationToken
    cancellationTokenState.v = cancellationToken
    val backend = GitBackend.getInstance(shipHost.serversideMultiplexer())
    backend.clone(operationScope, cloneSourceUrl, cloneTargetLocation, { progressValue ->
      progress.update { progressValue }
    }) { throwable ->
      cancellationTokenState.v = null
      // Emptying progress hides the progress block, whatever the outcome.
      progress.update { "" }
      if (cloneTargetLocation == null) {
        sourceFailureState.v = true
        return@clone
      }
      // A failure with no message still shows "Unknown error happened" on the location field.
      if (throwable != null) {
        locationFailureState.v = throwable.message ?: "Unknown error happened"
        return@clone
      }
      // Reset only values which are used only in this window
      returnToDefaultState()

      // The project is added in pluginScope, and the window closes without waiting for that to
      // finish.
      pluginScope.launch {
        resolveAndAddNewProject(fs, cloneTargetLocation, locationState, window)
      }
      close(window)
    }
  } }), verticalAlignment = Alignment.CenterVertically) {
    GitCloneButton(sourceState, locationState, cancellationTokenState, locationFailureState, sourceFailureState)
  }

  val progressValue = read(progress)
  // The block shows only while a progress string is present, so the first progress callback
  // reveals it.
  if (progressValue.isNotEmpty()) {
    Spacer(Modifier.height(24.dp))

    Row(Modifier.width(540.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
      CloneProgressRow(cancellationTokenState, pluginScope, progress)
    }
    Spacer(Modifier.height(8.dp))

    withModifier(Modifier.width(540.dp)) {
      IndeterminateProgressContent()
    }

    Spacer(Modifier.height(8.dp))

    // The latest progress text from the backend, drawn in the tertiary text color.
    UiText(progressValue, color = theme.get(ThemeKeys.textTertiary))
  }
}
